// Part of the Gemius SDK stand-in: nothing is sent anywhere, so every hit the stand-in would send
// (audience events, stream programs, ads and their events) is recorded here for tests to read and
// clear.
package com.gemius.sdk

import android.util.Log

import java.util.Collections

object HitLog {

    /**
     * kind is "audience", "program", "programEvent", "ad" or "adEvent". event is the event type
     * name, or null for "program" and "ad" (registrations, not playback events).
     */
    data class Hit(val kind: String, val id: String, val event: String?, val params: Map<String, String>)

    /**
     * Process-wide, in the order the hits were made. Synchronized, since hits may come from any
     * thread; hold the list's lock while iterating.
     */
    val hits: MutableList<Hit> = Collections.synchronizedList(ArrayList())

    fun record(hit: Hit) {
        hits.add(hit)
        if (Config.isLoggingEnabled()) {
            Log.d("Gemius", "hit (${Config.appName} ${Config.appVersion}): $hit")
        }
    }
}
