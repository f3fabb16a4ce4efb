/*
 * Makes a random UUID the first time it is constructed and stores it under retryId in the app
 * preferences. Later constructions reuse the stored value, which is published through generatedId.
 */
package tracking

import android.content.Context

import java.util.UUID

import prod.apptest.com.AppTestApp

class RetryIdGenerator(context: Context) {
    init {
        val prefs = AppTestApp.instance!!.prefs!!
        generatedId = prefs.getString("retryId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("retryId", it).apply() }
    }

    companion object {
        var generatedId: String? = null
    }
}
