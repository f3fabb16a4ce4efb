// Replacement for the ToastUtils library, which no registry here serves: shows real Android toasts.
package com.hjq.toast

import android.app.Application
import android.widget.Toast

object ToastUtils {
    private lateinit var application: Application

    fun init(application: Application) {
        this.application = application
    }

    fun show(text: CharSequence) = Toast.makeText(application, text, Toast.LENGTH_SHORT).show()
}
