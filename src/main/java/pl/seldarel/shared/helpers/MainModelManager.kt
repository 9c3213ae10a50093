/*
 * Loads the main model for a station group through the API client and reports the outcome to one
 * listener. Failed requests and non-200 responses are sent to analytics. Those, and any exception
 * while handling a 200 body, trigger a retry two seconds later on the main looper. The first
 * attempt is followed by up to three retries before mainModelFailed, and the counter resets on
 * success or after giving up.
 */
package pl.seldarel.shared.helpers

import android.os.Handler
import android.os.Looper
import pl.seldarel.shared.helpers.analitics.AnalyticsEventConst
import pl.seldarel.shared.helpers.analitics.AnalyticsManager
import pl.seldarel.shared.models.MainModel
import pl.seldarel.shared.network.EskaApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainModelManager{
    var model: MainModel? = null
    var listener: MainModelManagerListener? = null
    private var stationGroupId: Int = 0

    // max try fetch
    private val fetchMaxTryNumber: Int = 3
    private var tryFetchCounter = 0

    fun fetchMainModel(stationGroupId: Int) {
        // Kept so delayed retries refetch the same group.
        this.stationGroupId = stationGroupId
        EskaApiClient.INSTANCE.getMainModel(stationGroupId).enqueue(object : Callback<MainModel> {
            override fun onFailure(call: Call<MainModel>, t: Throwable) {
                val message = t.message ?: t.toString()
                AnalyticsManager.getInstance().sendEvent(
                        AnalyticsEventConst.ERROR_MAIN_API,
                        parameters = mapOf("reason" to message))
                waitAndTryAgainDownloadMainApi()
            }

            override fun onResponse(call: Call<MainModel>, response: Response<MainModel>) {
                if (response.code() == 200) {
                    try {
                        model = response.body()

                        // A null body makes !! throw, and the catch turns that into a retry, as it
                        // does for an exception thrown by mainModelReady.
                        model!!.rawStations = model!!.stations.toMutableList()
                        // A later load starts again with all its tries.
                        tryFetchCounter = 0

                        listener?.mainModelReady()
                    } catch (e: Exception) {
                        waitAndTryAgainDownloadMainApi()
                    }
                } else {
                    AnalyticsManager.getInstance().sendEvent(
                            AnalyticsEventConst.ERROR_MAIN_API,
                            parameters = mapOf("reason" to "${response.code()}"))
                    waitAndTryAgainDownloadMainApi()
                }
            }
        })
    }

    private fun waitAndTryAgainDownloadMainApi() {
        Handler(Looper.getMainLooper()).postDelayed({
            // Counter values 0, 1 and 2 each allow a refetch; at 3 the fourth failure resets the
            // counter and reports mainModelFailed.
            if (tryFetchCounter < fetchMaxTryNumber) {
                tryFetchCounter++
                fetchMainModel(stationGroupId)
            }
            else{
                tryFetchCounter = 0
                listener?.mainModelFailed()
            }
        }, 2000L)
    }
}
