/*
 * Sets up a one-WebView activity whose window flags, action bar and state restore are chosen by
 * subclass hooks, then starts loading through loadHomePage. onCreate must finish before anything
 * touches webView or progressOverlay, which are lateinit. A finished page hides the overlay and
 * records the finish time in the app preferences. A failed main-frame request calls
 * loadHomePage(false). loadPendingUrl loads pendingUrl at most once, guarded by urlLoaded.
 */
package base

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import prod.apptest.com.AppTestApp

import progress.ProgressOverlay

abstract class BaseActivity : Activity() {
    abstract val layoutId: Int
    abstract val webViewId: Int
    abstract val isDebugMode: Boolean

    lateinit var webView: WebView
    lateinit var progressOverlay: ProgressOverlay
    val mainThread = Handler(Looper.getMainLooper())
    var urlLoaded = false
    var pendingUrl: String? = null

    abstract fun loadHomePage(isFirstLoad: Boolean)
    abstract fun shouldShowToolbar(): Boolean
    abstract fun shouldShowBackButton(): Boolean
    abstract fun shouldUseCustomTitle(): Boolean
    abstract fun shouldKeepScreenOn(): Boolean
    abstract fun isFullScreen(): Boolean
    abstract fun shouldRestoreState(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldKeepScreenOn()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (isFullScreen()) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        actionBar?.run {
            if (shouldShowToolbar()) show() else hide()
            setDisplayHomeAsUpEnabled(shouldShowBackButton())
            setDisplayShowTitleEnabled(!shouldUseCustomTitle())
        }
        setContentView(layoutId)
        WebView.setWebContentsDebuggingEnabled(isDebugMode)
        webView = requireViewById(webViewId)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressOverlay.reset()
                // Needs AppTestApp.onCreate to have set instance and prefs, or the !! throws.
                // Later code can read this time to judge how old the last load is.
                AppTestApp.instance!!.prefs!!.edit().putLong(AppTestApp.lastLoadTimeKey, System.currentTimeMillis()).apply()
            }

            // A failed main page starts the retry flow.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) loadHomePage(false)
            }
        }
        // Built after setContentView, because its constructor looks up the progress and subtitle
        // views in this layout.
        progressOverlay = ProgressOverlay(this)
        // A fresh home-page load happens when there is no saved bundle, restoring is turned off,
        // or restoreState returns null because nothing could be restored. Otherwise the restored
        // history stays.
        if (savedInstanceState == null || !shouldRestoreState() || webView.restoreState(savedInstanceState) == null)
            loadHomePage(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (shouldRestoreState()) webView.saveState(outState)
    }

    fun loadPendingUrl() {
        // Once urlLoaded is set, later calls do nothing, so the first pendingUrl wins. A null
        // pendingUrl leaves urlLoaded false, so a later call can still load.
        if (urlLoaded || pendingUrl == null) return
        urlLoaded = true
        webView.loadUrl(pendingUrl!!)
    }

    fun refreshLayout() = window.decorView.requestLayout()
}
