/*
 * Builds an AlertDialog from its AlertParams. Callers fill params first, since create reads them
 * only when called, and each call builds a new dialog.
 */
package dialog

import android.app.AlertDialog
import android.content.Context

import alert.AlertParams

class AlertBuilder(context: Context) {
    val params = AlertParams(context)

    fun create(): AlertDialog = AlertDialog.Builder(params.context)
        .setIcon(params.iconId)
        .setTitle(params.title)
        .setMessage(params.message)
        .setCancelable(params.cancelable)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
        .create()
}
