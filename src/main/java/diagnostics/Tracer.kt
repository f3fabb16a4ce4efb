/*
 * Logs each marked name at debug level under the tag Tracer.
 */
package diagnostics

import android.util.Log

object Tracer {
    fun mark(name: String) = Log.d("Tracer", name)
}
