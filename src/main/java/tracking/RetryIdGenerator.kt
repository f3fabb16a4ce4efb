package tracking

import android.content.Context

import java.util.UUID

class RetryIdGenerator(context: Context) {
    init {
        val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        generatedId = prefs.getString("retryId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("retryId", it).apply() }
    }

    companion object {
        var generatedId: String? = null
    }
}
