/*
 * Exercises X5_Activity under Robolectric while a ConfigServer answers with site. Main-thread
 * callbacks run only when a test idles the looper, so settle pumps it while background fetches
 * finish. Static state outlives a launch, so reset clears it before each test and between the
 * halves of a test. The server stops after each test to free its port.
 */
package prod.apptest.com

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import com.fm.openinstall.OpenInstall
import config.ConfigServer
import java.util.concurrent.CountDownLatch
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import prefetch.LegacyPrefetchTask
import prod.apptest.com.activity.X5_Activity
import tracking.RetryIdGenerator

@RunWith(RobolectricTestRunner::class)
class X5ActivityTest {
    val site = "http://site.test"
    val page = "$site/m/index.html"
    val server = ConfigServer(site)
    val prefs get() = AppTestApp.instance!!.prefs!!

    @Before
    fun reset() {
        X5_Activity.isDialogShowing = false
        AppTestApp.affiliateCode = null
        AppTestApp.fbPixelId = null
        AppTestApp.tid = null
    }

    @After
    fun stop() = server.stop()

    fun launch() = Robolectric.buildActivity(X5_Activity::class.java).setup().get()

    fun loaded(a: X5_Activity) = shadowOf(a.webView).lastLoadedUrl

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun settle(done: () -> Boolean) {
        // Up to 200 rounds 25 ms apart, about five seconds. On timeout it simply returns, and the
        // caller's assertions report the failure.
        for (i in 1..200) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    fun load(): String? {
        val a = launch()
        settle { loaded(a) != null }
        return loaded(a)
    }

    @Test
    fun firstLoad() {
        val a = launch()
        val overlay = a.progressOverlay
        // These hold right after launch, before any background fetch has finished.
        assertTrue(ShadowToast.showedToast("Loading…"))
        assertEquals(VISIBLE, overlay.progressView.visibility)
        assertEquals("Opening the site", overlay.subtitleView.text.toString())
        assertTrue(shadowOf(a.window).backgroundDrawable is GradientDrawable)
        settle { loaded(a) != null }
        assertEquals(page, loaded(a))
        assertEquals(site, prefs.getString(AppTestApp.cachedUrlKey, null))
        // The test fires onPageFinished itself, and this must hide the overlay and store a
        // positive load time.
        a.webView.webViewClient.onPageFinished(a.webView, page)
        assertEquals(GONE, overlay.progressView.visibility)
        assertTrue(prefs.getLong(AppTestApp.lastLoadTimeKey, -1) > 0)
    }

    @Test
    fun installData() {
        OpenInstall.installParams = mapOf("affiliateCode" to "a", "fbPixelId" to "f", "tid" to "t")
        assertEquals("$page?affiliateCode=a&fbPixelId=f&tid=t", load())
        reset()
        // With the flag at "0", the same install data must be left off the URL.
        AppTestApp.openInstallFlag = "0"
        assertEquals(page, load())
        OpenInstall.installParams = mapOf()
    }

    @Test
    fun cacheRules() {
        val now = System.currentTimeMillis()
        // A cached site last loaded one hour (3600000 ms) ago counts as fresh, so the page must
        // already be loaded when launch returns.
        prefs.edit().putString(AppTestApp.cachedUrlKey, site).putLong(AppTestApp.lastLoadTimeKey, now - 3600000).commit()
        val gate = CountDownLatch(1)
        // Occupies LegacyPrefetchTask's single background thread until gate opens, so work
        // submitted there afterwards waits.
        LegacyPrefetchTask.backgroundExecutor.execute { gate.await() }
        val fresh = launch()
        assertEquals(page, loaded(fresh))
        fresh.webView.loadUrl("about:blank")
        prefs.edit().remove(AppTestApp.cachedUrlKey).commit()
        gate.countDown()
        settle { prefs.contains(AppTestApp.cachedUrlKey) }
        // The late fetch caches the site again, but the URL stays about:blank, so the new address
        // is not loaded.
        assertEquals("about:blank", loaded(fresh))

        reset()
        server.site = ""
        // A 25-hour-old load (90000000 ms) with an empty server answer must end in a dialog and no
        // load, even though the site is still cached.
        prefs.edit().putLong(AppTestApp.lastLoadTimeKey, now - 25 * 3600000).commit()
        val expired = launch()
        settle { dialog() != null }
        assertNull(loaded(expired))
    }

    @Test
    fun retry() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        server.site = ""
        val a = launch()
        // All 200 rounds run, so any second dialog would have appeared. Exactly one is allowed.
        settle { false }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val id = RetryIdGenerator.generatedId!!
        assertEquals("Connection failed", shadowOf(dialog()).title)
        // The message ends with a number, then the first and last four characters of the retry id,
        // as in "... (3-ab12-9f0e)".
        assertTrue(shadowOf(dialog()).message.matches(Regex(".+ \\(\\d+-${id.take(4)}-${id.takeLast(4)}\\)")))
        assertFalse(shadowOf(dialog()).isCancelable)
        assertEquals(GONE, a.progressOverlay.progressView.visibility)
        assertFalse(ShadowToast.showedToast("Loading…"))
        server.site = site
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { loaded(a) != null }
        assertEquals(page, loaded(a))
    }

    @Test
    fun debugLoadsAsGiven() {
        AppTestApp.debugMode = true
        assertEquals(site, load())
        assertFalse(prefs.contains(AppTestApp.cachedUrlKey))
    }

    @Test
    fun rotation() {
        // c.get() is read again after each change, as the controller may hold a recreated
        // activity.
        val c = Robolectric.buildActivity(X5_Activity::class.java).setup()
        val config = Configuration(c.get().resources.configuration)
        config.orientation = Configuration.ORIENTATION_LANDSCAPE
        c.configurationChange(config)
        assertNotEquals(0, c.get().window.attributes.flags and FLAG_FULLSCREEN)
        config.orientation = Configuration.ORIENTATION_PORTRAIT
        c.configurationChange(config)
        assertEquals(0, c.get().window.attributes.flags and FLAG_FULLSCREEN)
    }

    @Test
    fun replaceQueryParameter() {
        // Duplicate names keep only their first value. b is replaced where it stands, and an
        // absent c is appended.
        val uri = Uri.parse("http://s/?a=1&a=2&b=3")
        assertEquals("http://s/?a=1&b=9", X5_Activity.replaceQueryParameter(uri, "b", "9").toString())
        assertEquals("http://s/?a=1&b=3&c=4", X5_Activity.replaceQueryParameter(uri, "c", "4").toString())
    }
}
