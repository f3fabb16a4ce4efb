/*
 * Builds and sets up the activity, pumps the main looper until an outcome appears, reports it,
 * then shuts the server down.
 */
package prod.apptest.com

import android.os.Looper.getMainLooper
import config.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import prod.apptest.com.activity.X5_Activity

// The start, not a test: launches the launcher activity under Robolectric, with the config-server
// stand-in serving -Dsite, and prints what a user would see.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without the site property, no ConfigServer starts and none is stopped at the end.
        val server = System.getProperty("site")?.let { ConfigServer(it) }
        val webView = shadowOf(Robolectric.buildActivity(X5_Activity::class.java).setup().get().webView)
        // Up to 200 rounds 50 ms apart, about ten seconds. Each round runs queued main-thread
        // work, where posted callbacks land, and stops once a URL is loaded or a dialog exists.
        for (i in 1..200) {
            shadowOf(getMainLooper()).idle()
            if (webView.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() != null) break
            Thread.sleep(50)
        }
        for (toast in shadowOf(RuntimeEnvironment.getApplication()).shownToasts)
            // The toast's text is read by reflection from a field of its shadow.
            println("toast: " + ReflectionHelpers.getField<String>(shadowOf(toast), "text"))
        println("loaded: " + webView.lastLoadedUrl)
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: " + shadowOf(it).title + "\n" + shadowOf(it).message) }
        server?.stop()
    }
}
