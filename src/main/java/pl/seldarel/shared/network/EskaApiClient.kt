/*
 * Retrofit interfaces for the station API and the podcast API. Each is built lazily, once, from a
 * base URL kept as a string resource. Callers enqueue the calls, and every callback runs on the
 * main thread. Responses are decoded by Gson into the model classes, which rely on their default
 * values for fields the JSON lacks.
 */
package pl.seldarel.shared.network

import android.os.Handler
import android.os.Looper
import pl.seldarel.shared.R
import pl.seldarel.shared.helpers.MyApplication
import pl.seldarel.shared.models.ContestResponse
import pl.seldarel.shared.models.HitList
import pl.seldarel.shared.models.MainModel
import pl.seldarel.shared.models.NewsResponse
import pl.seldarel.shared.models.Song
import pl.seldarel.shared.models.spreaker.Episode
import pl.seldarel.shared.models.spreaker.Show
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The station API. Its address is the api_base_url setting.
 */
interface EskaApiClient {

    @GET("api/groups/{groupId}")
    fun getMainModel(@Path("groupId") groupId: Int): Call<MainModel>

    @GET("api/news/{id}")
    fun getNews(@Path("id") id: Int): Call<NewsResponse>

    @GET("api/contests/{id}")
    fun getContest(@Path("id") id: Int): Call<ContestResponse>

    /**
     * date is yyyy-MM-dd.
     */
    @GET("api/stations/{stationId}/played")
    fun getWasPlayed(@Path("stationId") stationId: Int, @Query("hour") hour: Int, @Query("date") date: String): Call<List<Song>>

    @GET("api/stations/{stationId}/current")
    fun getCurrentSong(@Path("stationId") stationId: Int): Call<Song>

    @GET("api/hitlist")
    fun getHitList(): Call<HitList>

    companion object {
        // Built on first use, which needs MyApplication.onCreate to have run.
        val INSTANCE: EskaApiClient by lazy { create(R.string.api_base_url) }

        // baseUrl is a string resource id, read through the application. Retrofit rejects a base
        // URL that does not end in "/". Each call to create builds a separate Retrofit instance.
        internal inline fun <reified T> create(baseUrl: Int): T = Retrofit.Builder()
            .baseUrl(MyApplication.getInstance().getString(baseUrl))
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks touch views: deliver them on the main thread, as Retrofit does on a device.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(T::class.java)
    }
}

/**
 * The podcast API. Its address is the podcast_api_base_url setting.
 */
interface PodcastApiClient {

    @GET("apps/{app}/shows")
    fun getShows(@Path("app") app: String): Call<List<Show>>

    @GET("shows/{showId}/episodes")
    fun getEpisodes(@Path("showId") showId: Long): Call<List<Episode>>

    companion object {
        // Reuses the station API's builder with its own base URL.
        val INSTANCE: PodcastApiClient by lazy { EskaApiClient.create(R.string.podcast_api_base_url) }
    }
}
