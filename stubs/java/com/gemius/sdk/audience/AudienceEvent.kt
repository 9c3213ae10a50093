// Stand-in for the Gemius SDK's AudienceEvent (the SDK is not served here). sendEvent sends
// nothing: it records the hit in com.gemius.sdk.HitLog.
package com.gemius.sdk.audience

import android.content.Context
import android.util.Log

import com.gemius.sdk.Config
import com.gemius.sdk.HitLog

class AudienceEvent(context: Context) : BaseEvent() {

    var scriptIdentifier: String? = null

    private val extraParameters = LinkedHashMap<String, String>()

    /**
     * A later value for the same key replaces the earlier one.
     */
    fun addExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    /**
     * Records Hit("audience", scriptIdentifier, eventType name, extra parameters plus
     * "scriptIdentifier"). Without an identifier the hit could go nowhere, so nothing is recorded.
     */
    fun sendEvent() {
        val identifier = scriptIdentifier
        if (identifier.isNullOrEmpty()) {
            if (Config.isLoggingEnabled()) Log.w("Gemius", "audience event without scriptIdentifier dropped")
            return
        }
        val params = LinkedHashMap(extraParameters)
        params["scriptIdentifier"] = identifier
        HitLog.record(HitLog.Hit("audience", identifier, eventType.name, params.toMap()))
    }
}
