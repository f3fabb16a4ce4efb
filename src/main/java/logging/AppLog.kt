/*
 * Logs each message at info level under the tag AppLog.
 */
package logging

import android.util.Log

object AppLog {
    fun log(message: String) = Log.i("AppLog", message)
}
