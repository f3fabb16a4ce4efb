/*
 * Chooses and loads the entry page of a WebView activity. onCreate reads a cached base URL from
 * prefs and starts a background prefetch. It hands the prefetch a CountDownLatch that is released
 * only after super.onCreate, then reloads the cached page if it was recorded within the last day.
 * loadUrl turns a fetched base URL into the final address by merging affiliateCode, fbPixelId and
 * tid query parameters, and skips a URL equal to the cache. loadHomePage and showRetryDialog
 * decide between a progress overlay and a non-cancelable retry dialog, using the shared
 * isDialogShowing flag and the per-instance retryDialogShown flag.
 */
package prod.apptest.com.activity

import callbacks.OpenInstallCallback

import base.BaseActivity
import base.PrefetchCallback
import base.PrefetchResultHandler
import base.RetryRunnable

import progress.ProgressOverlay

import prefetch.LegacyPrefetchTask
import prefetch.PrefetchTask

import tasks.TaskExecutors
import tasks.Tasks

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils

import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

import prod.apptest.com.AppTestApp
import prod.apptest.com.R

import logging.AppLog

import diagnostics.Tracer

import util.StringUtils

import dialog.AlertBuilder

import tracking.RetryIdGenerator

class X5_Activity : BaseActivity() {
    /**
     * Set before the dialog is built, so any later showRetryDialog call on this instance returns
     * early instead of stacking a second dialog.
     */
    var retryDialogShown = false

    /**
     * Holds the empty string when no URL was saved. It is set to null in onCreate when stale, so
     * loadUrl stops treating that stale address as already loaded.
     */
    var cachedUrl: String? = null

    override val layoutId: Int
        get() = R.layout.activity_x5

    override val webViewId: Int
        get() = R.id.web__obj

    override val isDebugMode: Boolean
        get() = AppTestApp.debugMode

    override fun shouldShowToolbar(): Boolean = true

    override fun shouldRestoreState(): Boolean = true

    override fun loadHomePage(isFirstLoad: Boolean) {
        progressOverlay.reset()

        val res: Resources = resources
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        // When there is no network, isDialogShowing is cleared and only the retry dialog is shown.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting) {
            isDialogShowing = false
            mainThread.post(RetryRunnable(this, 4))
            showRetryDialog(CountDownLatch(0))
            return
        }

        // isDialogShowing lives in the companion, so a first load already running in any instance
        // blocks this call until something clears the flag.
        if (isDialogShowing) return

        if (isFirstLoad) {
            // Raised before the overlay starts so repeated calls return at the check above.
            isDialogShowing = true

            ToastUtils.show(res.getText(R.string.loading))
            //第一次加載, 先顯示進度
            val info: ProgressOverlay = progressOverlay
            info.duration = 2L
            info.subtitle = resources.getText(R.string.loading_sub_title) as String // 設定進度詳情標題
            info.loadingAnimation.start()
            info.startProgress()
            info.progressView.setDrawDynamic(info.drawDynamic)
            info.progressView.visibility = View.VISIBLE
            // The subtitle row is hidden when there is no subtitle; otherwise it is made visible
            // and filled.
            if (info.subtitle == null) info.subtitleView.visibility = View.GONE
            else {
                info.subtitleView.visibility = View.VISIBLE
                info.subtitleView.text = info.subtitle
            }

            window.setBackgroundDrawableResource(R.drawable.bg_loading)

            //取出 openinstall 數據
            if (!AppTestApp.openInstallFlag.equals("0")) {
                OpenInstall.getInstall(OpenInstallCallback(this, 2))
            }
        } else {
            // A non-first load with a working network takes the same path as the offline case. The
            // zero-count latch is already released.
            mainThread.post(RetryRunnable(this, 4))
            showRetryDialog(CountDownLatch(0))
        }
    }

    override fun shouldShowBackButton(): Boolean = false

    override fun shouldKeepScreenOn(): Boolean = true

    override fun isFullScreen(): Boolean = true

    override fun shouldUseCustomTitle(): Boolean = false

    /**
     * The fullscreen flag is added in landscape and cleared in any other orientation.
     * refreshLayout runs after the flag change so layout sees the new window state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Handle screen orientation changes
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape mode
            window
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window
                .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        refreshLayout()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之後才 countDown
        val latch = CountDownLatch(1)
        // The empty default makes the isNotEmpty check below fail when no URL was ever stored.
        cachedUrl = AppTestApp.instance!!.prefs!!.getString(AppTestApp.cachedUrlKey, "")
        // The same latch goes to the prefetch task and its result handler. Because countDown runs
        // only after super.onCreate, anything waiting on it proceeds only once base setup has
        // finished.
        prefetchInstallData(latch)
        super.onCreate(savedInstanceState)
        latch.countDown()

        if (StringUtils.isNotEmpty(cachedUrl)) {
            val lastPageLoadTime = AppTestApp.instance!!.prefs!!.getLong(AppTestApp.lastLoadTimeKey, -1L)
            // -1 marks a time that was never recorded. For example, a load two hours ago gives
            // 7,200,000 ms, below 86,400,000, so the cached page is reused.
            val elapsedTime = Date().time - lastPageLoadTime
            val cacheExpiryTime = 24 * 60 * 60 * 1000 // 1 day cache expiry

            if (lastPageLoadTime != -1L && elapsedTime < cacheExpiryTime) {
                val affiliateCode = AppTestApp.affiliateCode
                val entryUrl =
                    cachedUrl + "/m/index.html" + if (StringUtils.isNotEmpty(affiliateCode)) ("?affiliateCode=" + affiliateCode) else ""
                // The loaded flag is cleared before the pending URL is set and loadPendingUrl is
                // called.
                urlLoaded = false
                pendingUrl = entryUrl
                loadPendingUrl()
            } else {
                // An expired cache is dropped, so a fetched URL equal to it will still be loaded.
                cachedUrl = null
            }
        }

        // OpenInstall is initialised after base setup and only when openInstallFlag is not "0".
        if (!AppTestApp.openInstallFlag.equals("0")) {
            Tracer.mark("OpenInstall.init")
            OpenInstall.init(applicationContext)
        }
    }

    fun prefetchInstallData(latch: CountDownLatch) {
        var context: Context? = null
        // The two branches differ only in task class, handler mode, job code and executors.
        if (AppTestApp.debugMode) {
            val task = PrefetchTask(this, latch)
            val resultHandler = PrefetchResultHandler(this, latch, 0)
            val activity = task.activityRef.get()
            // The toast appears only while the task's activity reference is alive and not
            // finishing or destroyed.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                context = activity
            }
            if (context != null) {
                ToastUtils.show(context.resources.getText(R.string.prefetching))
            }
            // 在背景執行預取, 結果交給 resultHandler
            val job = OpenInstallCallback(task, 5)
            var executor: Executor = PrefetchTask.backgroundExecutor
            // The task's default executor is replaced by the fallback unless keepDefaultExecutor
            // is set.
            if (!Tasks.keepDefaultExecutor && executor == TaskExecutors.defaultExecutor) {
                executor = Tasks.fallbackExecutor
            }
            // The result handler runs on the task's callback executor once the background job
            // completes.
            Tasks.call(executor, job).continueWith(resultHandler, PrefetchTask.callbackExecutor)
        } else {
            val task = LegacyPrefetchTask(this, latch)
            val resultHandler = PrefetchResultHandler(this, latch, 1)
            val activity = task.activityRef.get()
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                context = activity
            }
            if (context != null) {
                ToastUtils.show(context.resources.getText(R.string.prefetching))
            }
            // 在背景執行預取, 結果交給 resultHandler
            val job = OpenInstallCallback(task, 4)
            var executor: Executor = LegacyPrefetchTask.backgroundExecutor
            if (!Tasks.keepDefaultExecutor && executor == TaskExecutors.defaultExecutor) {
                executor = Tasks.fallbackExecutor
            }
            Tasks.call(executor, job).continueWith(resultHandler, LegacyPrefetchTask.callbackExecutor)
        }
    }

    public fun loadUrl(url: String?, latch: CountDownLatch) {
        // There are three cases. An empty URL opens the retry dialog with the caller's latch. A
        // URL equal to the cache does nothing, since onCreate already loaded it. Any other URL is
        // built and loaded.
        if (StringUtils.isEmpty(url))
            showRetryDialog(latch) // 不允许用户退出
        else if (url == cachedUrl) {
            // 与缓存地址相同, 不再加载
        } else {
            // In release mode "/m/index.html" is appended to the base; in debug the URL is used as
            // given.
            var uri = Uri.parse(if (!AppTestApp.debugMode) url + "/m/index.html" else url)

            var nullChecked: String? = AppTestApp.affiliateCode
            // Null or blank values are skipped, and each present value replaces any existing
            // parameter of the same name.
            if (nullChecked != null && !nullChecked.isBlank())
                uri = replaceQueryParameter(uri, "affiliateCode", nullChecked)
            nullChecked = AppTestApp.fbPixelId
            if (nullChecked != null && !nullChecked.isBlank())
                uri = replaceQueryParameter(uri, "fbPixelId", nullChecked)
            nullChecked = AppTestApp.tid
            if (nullChecked != null && !nullChecked.isBlank())
                uri = replaceQueryParameter(uri, "tid", nullChecked)

            val newUrl = uri.toString()

            urlLoaded = false
            pendingUrl = newUrl
            loadPendingUrl()
        }
    }

    fun showRetryDialog(latch: CountDownLatch) {
        // Returns without a dialog while the activity is finishing.
        if (isFinishing || retryDialogShown) return
        retryDialogShown = true

        // Build dialog
        val res: Resources = resources

        RetryIdGenerator(this)
        val id = RetryIdGenerator.generatedId.toString()
        // 格式: 隨機數-前4位-後4位
        val trackId: String = (100..10000).random().toString() +
                "-" + id.substring(0, 4) +
                "-" + id.substring(id.length - 4)

        AppLog.log("user retry test line" + ", trackId: " + trackId)

        val builder = AlertBuilder(this)
        val params = builder.params
        params.iconId = android.R.drawable.ic_delete
        params.title = res.getString(R.string.connection_fail_title)
        params.message = res.getString(R.string.connection_fail_message) + " (" + trackId + ")"
        // Not cancelable, so the retry button, whose listener holds the latch, is the only way
        // out.
        params.cancelable = false
        val listener = PrefetchCallback(this, latch, 1)
        params.positiveButtonText = params.context.getText(R.string.retry)
        params.positiveButtonListener = listener
        builder.create().show()
    }

    companion object {
        @JvmField
        var isDialogShowing = false

        /**
         * The query is rebuilt in its original name order, with the key's value swapped in place
         * or appended at the end if absent. For example, "?a=1&tid=2" with tid=9 gives
         * "?a=1&tid=9". Because queryParameterNames holds each name once and getQueryParameter
         * returns the first value, repeated parameters collapse to a single entry.
         */
        fun replaceQueryParameter(uri: Uri, key: String, value: String): Uri {
            val queryParameterNames = uri.queryParameterNames
            val builder = uri.buildUpon().clearQuery()

            var isExists = false
            for (key1 in queryParameterNames) {
                builder.appendQueryParameter(
                    key1, if (key1 == key) value // 保证旧的值被取代掉
                    else uri.getQueryParameter(key1)
                )

                if (key1 == key)
                    isExists = true
            }

            if (!isExists)
                builder.appendQueryParameter(key, value)

            return builder.build()
        }
    }
}
