// Stand-in for the Gemius SDK's stream Player (the SDK is not served here). It sends nothing: each
// program, ad and event hit is recorded in com.gemius.sdk.HitLog.
package com.gemius.sdk.stream

import android.content.Context

import com.gemius.sdk.HitLog

/**
 * The context is stored but no method here reads it, while the SDK's Player needs one to send its
 * hits.
 */
class Player(
    private val playerId: String,
    private val hitCollectorHost: String,
    private val accountId: String,
    private val playerData: PlayerData
) {

    /**
     * Only six types are defined, while the SDK's enum also has others, such as BUFFER.
     */
    enum class EventType {
        PLAY,
        PAUSE,
        STOP,
        SEEK,
        COMPLETE,
        CLOSE
    }

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun newProgram(id: String, data: ProgramData) {
        val params = baseParams()
        params.putIfSet("name", data.name)
        params.putIfSet("duration", data.duration)
        params.putIfSet("programType", data.programType?.name)
        params.putIfSet("transmissionType", data.transmissionType)
        params.putIfSet("programGenre", data.programGenre)
        params.putIfSet("transmissionChannel", data.transmissionChannel)
        params.putIfSet("transmissionStartTime", data.transmissionStartTime)
        params.putIfSet("series", data.series)
        putPlayerState(params, data.resolution, data.volume)
        HitLog.record(HitLog.Hit("program", id, null, params.toMap()))
    }

    fun programEvent(programId: String, offset: Int, type: EventType, data: EventProgramData) {
        val params = baseParams()
        params["offset"] = offset.toString()
        params.putIfSet("autoPlay", data.autoPlay)
        putPlayerState(params, data.resolution, data.volume)
        HitLog.record(HitLog.Hit("programEvent", programId, type.name, params.toMap()))
    }

    fun newAd(id: String, data: AdData) {
        val params = baseParams()
        params.putIfSet("name", data.name)
        params.putIfSet("duration", data.duration)
        params.putIfSet("adType", data.adType?.name)
        params.putIfSet("adFormat", data.adFormat)
        putPlayerState(params, data.resolution, data.volume)
        HitLog.record(HitLog.Hit("ad", id, null, params.toMap()))
    }

    fun adEvent(programId: String, adId: String, offset: Int, type: EventType, data: EventAdData) {
        val params = baseParams()
        params["programId"] = programId
        params["offset"] = offset.toString()
        params.putIfSet("autoPlay", data.autoPlay)
        params.putIfSet("adDuration", data.adDuration)
        putPlayerState(params, data.resolution, data.volume)
        HitLog.record(HitLog.Hit("adEvent", adId, type.name, params.toMap()))
    }

    private fun baseParams(): MutableMap<String, String> {
        val params = LinkedHashMap<String, String>()
        params["playerId"] = playerId
        params["accountId"] = accountId
        params["hitCollectorHost"] = hitCollectorHost
        return params
    }

    /**
     * The hit's own resolution and volume win; the player's defaults fill in what it leaves null.
     */
    private fun putPlayerState(params: MutableMap<String, String>, resolution: String?, volume: Int?) {
        params.putIfSet("resolution", resolution ?: playerData.resolution)
        params.putIfSet("volume", volume ?: playerData.volume)
    }

    private fun MutableMap<String, String>.putIfSet(key: String, value: Any?) {
        if (value != null) this[key] = value.toString()
    }
}
