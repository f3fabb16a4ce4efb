/*
 * A PrefetchTask whose companion has its own single-thread background executor, separate from
 * TaskExecutors.defaultExecutor. It shares the base class's main-thread callback executor.
 */
package prefetch

import android.app.Activity

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class LegacyPrefetchTask(activity: Activity, latch: CountDownLatch) : PrefetchTask(activity, latch) {
    companion object {
        val backgroundExecutor: Executor = Executors.newSingleThreadExecutor()
        val callbackExecutor = PrefetchTask.callbackExecutor
    }
}
