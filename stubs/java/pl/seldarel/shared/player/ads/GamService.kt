// Stand-in for the Google Ad Manager (IMA) preroll ad service; the SDK is not part of this build.
// It has no ad to play for any tag, so it only reports, on the main looper, that the ads ended
// without success.
package pl.seldarel.shared.player.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import pl.seldarel.shared.helpers.analitics.AdInfo

class GamService(context: Context, private val listener: GamServiceListener) {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The report is posted, never delivered inside this call, as an ad service answers
     * asynchronously.
     */
    fun startAd(tag: String) {
        Log.d("GamService", "no ad to play for tag: $tag")
        handler.post { listener.allAdsFinished(false) }
    }

    /**
     * No ad ever runs, so there is never a current one.
     */
    fun getCurrentSimpleAd(): AdInfo? {
        return null
    }

    fun offset(): Int {
        return 0
    }

    /**
     * Drops a report that is still pending, so the listener hears nothing after this.
     */
    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
    }
}
