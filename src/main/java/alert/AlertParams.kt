/*
 * Carries the dialog settings that AlertBuilder.create copies into an AlertDialog; by default the
 * dialog has no icon and can be cancelled.
 */
package alert

import android.content.Context
import android.content.DialogInterface

class AlertParams(val context: Context) {
    var iconId = 0
    var title: CharSequence? = null
    var message: CharSequence? = null
    var cancelable = true
    var positiveButtonText: CharSequence? = null
    var positiveButtonListener: DialogInterface.OnClickListener? = null
}
