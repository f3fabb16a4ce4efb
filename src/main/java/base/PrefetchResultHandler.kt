/*
 * Takes a finished address fetch, waits on the latch, caches the address for kind 1, and hands it
 * to the activity.
 */
package base

import java.util.concurrent.CountDownLatch

import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity

import tasks.Task

class PrefetchResultHandler(val activity: X5_Activity, val latch: CountDownLatch, val kind: Int) : (Task<String>) -> Unit {
    override fun invoke(task: Task<String>) {
        latch.await()
        // A failed or null result becomes an empty string, which is never cached but is still
        // passed to loadUrl.
        val url = runCatching { task.result }.getOrNull() ?: ""
        if (kind == 1 && url.isNotEmpty())
            AppTestApp.instance!!.prefs!!.edit().putString(AppTestApp.cachedUrlKey, url).apply()
        activity.loadUrl(url, latch)
    }
}
