/*
 * Sets up process-wide state at app start: the shared instance, the private "app" preferences,
 * debugMode, openInstallFlag from resources, and the toast helper. Other classes read instance and
 * prefs with !!, so they must run after onCreate.
 */
package prod.apptest.com

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo

import com.hjq.toast.ToastUtils

class AppTestApp : Application() {
    var prefs: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = getSharedPreferences("app", MODE_PRIVATE)
        // True when the manifest marks the app debuggable. Tests may overwrite it later.
        debugMode = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // Replaces the default "1" with the resource value.
        openInstallFlag = getString(R.string.open_install_flag)
        ToastUtils.init(this)
    }

    companion object {
        var instance: AppTestApp? = null
        const val cachedUrlKey = "cachedUrl"
        const val lastLoadTimeKey = "lastLoadTime"
        var debugMode = false
        var openInstallFlag = "1"
        var affiliateCode: String? = null
        var fbPixelId: String? = null
        var tid: String? = null
    }
}
