/*
 * Fetches the site's base address from the config server named in the app's string resources, with
 * a blocking read on the calling thread. The activity is held only through a weak reference. The
 * companion supplies a background executor and a callback executor that posts each task onto the
 * main looper.
 */
package prefetch

import android.app.Activity
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

import prod.apptest.com.AppTestApp
import prod.apptest.com.R

import tasks.TaskExecutors

open class PrefetchTask(activity: Activity, latch: CountDownLatch) {
    val activityRef = WeakReference(activity)

    // The site's base URL, as the config server answers it.
    fun fetch() = URL(AppTestApp.instance!!.getString(R.string.config_server)).readText().trim()

    companion object {
        val backgroundExecutor: Executor = TaskExecutors.defaultExecutor
        val callbackExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}
