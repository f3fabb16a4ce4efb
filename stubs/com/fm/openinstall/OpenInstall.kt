// Plain stand-in for the OpenInstall attribution service, which no registry here serves:
// getInstall hands over, on the caller's (main) thread, the install parameters that a test set (none by default).
package com.fm.openinstall

import android.content.Context

object OpenInstall {
    var installParams = mapOf<String, String>()

    /**
     * Does nothing in this stub; the real OpenInstall.init sets up the SDK.
     */
    fun init(context: Context) {}

    fun getInstall(callback: (Map<String, String>) -> Unit) = callback(installParams)
}
