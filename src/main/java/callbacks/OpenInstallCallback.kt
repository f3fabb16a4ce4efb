package callbacks

import java.util.concurrent.Callable

import prefetch.PrefetchTask

import prod.apptest.com.AppTestApp

// Kinds 5 and 4 fetch the site's address for their prefetch task; kind 2 takes the install data.
class OpenInstallCallback(val target: Any, kind: Int) : Callable<String>, (Map<String, String>) -> Unit {
    /**
     * Throws ClassCastException unless target is a PrefetchTask.
     */
    override fun call() = (target as PrefetchTask).fetch()

    /**
     * A missing key sets its field to null, clearing an earlier value.
     */
    override fun invoke(data: Map<String, String>) {
        AppTestApp.affiliateCode = data["affiliateCode"]
        AppTestApp.fbPixelId = data["fbPixelId"]
        AppTestApp.tid = data["tid"]
    }
}
