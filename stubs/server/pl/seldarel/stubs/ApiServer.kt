// Stand-in for the station API and podcast API servers: serves made-up data from stubs/data over HTTP.
package pl.seldarel.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Serves, from the JSON files in [dataDir]:
 * the station API under `/api/...`, the podcast API under `/podcast/...`, generated WAV audio under
 * `/audio/{name}.wav`, generated PNG placeholders under `/images/{name}.png` and `/ads/preroll` (204).
 * Every "{base}" in the data is replaced by [baseUrl] when served.
 * Paths named in the system property `apiserver.errors` (comma-separated, e.g. `/api/news/3000`) answer
 * 500 instead, so that a client's error path can be seen.
 */
class ApiServer(private val dataDir: File = File("stubs/data")) {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var port: Int = 0

    private lateinit var stations: JsonObject   // group id -> [station]
    private lateinit var news: JsonObject       // news list id -> [news item]
    private lateinit var contests: JsonObject   // contest list id -> [contest]
    private lateinit var songs: Map<String, JsonObject>  // song id -> song
    private lateinit var played: JsonObject     // station id -> day offset -> hour -> [song id], newest first
    private lateinit var hitlist: JsonObject    // {id, items: [{song: song id, balance}]}
    private lateinit var podcasts: JsonObject   // {apps: {app: [show id]}, shows: [...], episodes: [...]}

    /** "http://localhost:<port>", the port being the one actually bound (so start(0) works too). */
    val baseUrl: String get() = "http://localhost:$port"

    fun start(port: Int = 8090): ApiServer {
        loadData()
        val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
        val pool = Executors.newFixedThreadPool(8)
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: java.io.IOException) {
                // the client went away (e.g. a cancelled image download): nothing to answer
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { sendJson(exchange, 500, JsonObject().apply { addProperty("error", e.toString()) }) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        this.port = http.address.port
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun loadData() {
        fun read(name: String): JsonElement =
            gson.fromJson(File(dataDir, name).readText(Charsets.UTF_8), JsonElement::class.java)
        stations = read("stations.json").asJsonObject.getAsJsonObject("groups")
        news = read("news.json").asJsonObject
        contests = read("contests.json").asJsonObject
        songs = read("songs.json").asJsonArray.map { it.asJsonObject }.associateBy { it.get("id").asString }
        played = read("played.json").asJsonObject
        hitlist = read("hitlist.json").asJsonObject
        podcasts = read("podcasts.json").asJsonObject
    }

    // ---- routing ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parseQuery(ex.requestURI.rawQuery)
        if (ex.requestMethod != "GET" && ex.requestMethod != "HEAD") return notFound(ex)
        if (path in System.getProperty("apiserver.errors", "").split(",")) return sendJson(ex, 500, JsonObject().apply { addProperty("error", "failing: $path") })
        var m: MatchResult? = null
        fun match(regex: String): Boolean {
            m = Regex(regex).matchEntire(path); return m != null
        }
        fun g(i: Int): String = m!!.groupValues[i]
        when {
            match("/api/groups/([^/]+)") -> stations.get(g(1))?.let { sendJson(ex, 200, JsonObject().apply { add("stations", it) }) } ?: notFound(ex)
            match("/api/news/([^/]+)") -> objectsList(ex, news, g(1))
            match("/api/contests/([^/]+)") -> objectsList(ex, contests, g(1))
            match("/api/stations/([^/]+)/played") -> playedSongs(ex, g(1), query["hour"], query["date"])
            match("/api/stations/([^/]+)/current") -> currentSong(ex, g(1))
            match("/api/hitlist") -> hitList(ex)
            match("/podcast/apps/([^/]+)/shows") -> shows(ex, g(1))
            match("/podcast/shows/([^/]+)/episodes") -> episodes(ex, g(1))
            match("/audio/([^/]+)\\.wav") -> audio(ex, g(1))
            match("/images/([^/]+)\\.png") -> sendBytes(ex, 200, "image/png", image(g(1)))
            match("/ads/preroll") -> { ex.sendResponseHeaders(204, -1) }
            else -> notFound(ex)
        }
    }

    private fun objectsList(ex: HttpExchange, source: JsonObject, id: String) {
        val items = source.get(id) ?: return notFound(ex)
        sendJson(ex, 200, JsonObject().apply { add("objects", JsonObject().apply { add("items", items) }) })
    }

    private fun isStation(id: String): Boolean =
        stations.entrySet().any { group -> group.value.asJsonArray.any { it.asJsonObject.get("id").asString == id } }

    /** Song ids played on [station] at [hour] of the day [dayOffset] days before today; empty when unknown or not yet played. */
    private fun songIds(station: String, dayOffset: Long, hour: Int): List<String> {
        if (dayOffset !in 0..2 || hour !in 0..23) return emptyList()
        if (dayOffset == 0L && hour > LocalTime.now().hour) return emptyList()
        val hours = played.getAsJsonObject(station)?.getAsJsonObject(dayOffset.toString()) ?: return emptyList()
        return hours.getAsJsonArray(hour.toString())?.map { it.asString } ?: emptyList()
    }

    private fun playedSongs(ex: HttpExchange, station: String, hourParam: String?, dateParam: String?) {
        if (!isStation(station)) return notFound(ex)
        val hour = hourParam?.toIntOrNull()
        val date = try { dateParam?.let { LocalDate.parse(it) } } catch (e: DateTimeParseException) { null }
        val ids = if (hour == null || date == null) emptyList()
        else songIds(station, ChronoUnit.DAYS.between(date, LocalDate.now()), hour)
        sendJson(ex, 200, JsonArray().apply { ids.mapNotNull { songs[it] }.forEach { add(it) } })
    }

    private fun currentSong(ex: HttpExchange, station: String) {
        if (!isStation(station)) return notFound(ex)
        val song = songIds(station, 0, LocalTime.now().hour).firstOrNull()?.let { songs[it] } ?: return notFound(ex)
        sendJson(ex, 200, song)
    }

    private fun hitList(ex: HttpExchange) {
        val items = JsonArray()
        hitlist.getAsJsonArray("items").forEachIndexed { i, el ->
            val item = el.asJsonObject
            val song = songs[item.get("song").asString] ?: error("hit list names unknown song ${item.get("song")}")
            items.add(JsonObject().apply {
                addProperty("position", i + 1)
                add("song", song)
                add("balance", item.get("balance"))
            })
        }
        sendJson(ex, 200, JsonObject().apply { add("id", hitlist.get("id")); add("items", items) })
    }

    private fun shows(ex: HttpExchange, app: String) {
        val ids = podcasts.getAsJsonObject("apps").getAsJsonArray(app)?.map { it.asLong } ?: emptyList()
        val result = JsonArray()
        podcasts.getAsJsonArray("shows").filter { it.asJsonObject.get("showId").asLong in ids }.forEach { result.add(it) }
        sendJson(ex, 200, result)
    }

    private fun episodes(ex: HttpExchange, showId: String) {
        val id = showId.toLongOrNull()
        if (id == null || podcasts.getAsJsonArray("shows").none { it.asJsonObject.get("showId").asLong == id }) return notFound(ex)
        val result = JsonArray()
        podcasts.getAsJsonArray("episodes").filter { it.asJsonObject.get("showId").asLong == id }.forEach { result.add(it) }
        sendJson(ex, 200, result)
    }

    // ---- generated audio ----

    /** Length in ms of the named audio: an episode's duration, 30 s for a station; null when unknown. */
    private fun audioDurationMs(name: String): Long? {
        Regex("episode-(\\d+)").matchEntire(name)?.let { m ->
            return podcasts.getAsJsonArray("episodes").map { it.asJsonObject }
                .firstOrNull { it.get("episodeId").asString == m.groupValues[1] }?.get("duration")?.asLong
        }
        Regex("station-(\\d+)(-cast)?").matchEntire(name)?.let { m -> if (isStation(m.groupValues[1])) return 30_000 }
        return null
    }

    private fun audio(ex: HttpExchange, name: String) {
        val durationMs = audioDurationMs(name) ?: return notFound(ex)
        val wav = wav(name, durationMs)
        val total = wav.size.toLong()
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // Only a single "bytes=first-[last]" range is recognised. A suffix range ("bytes=-500") or
        // a multi-range header does not match, so the whole body goes out with 200, which HTTP
        // allows because a server may ignore Range. For a 30 s station, the total is 44 + 2 ×
        // 240000 = 480044 bytes, and "bytes=100-" gives 206 with "bytes 100-480043/480044".
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) return sendBytes(ex, 200, "audio/wav", wav)
        val from = range.groupValues[1].toLong()
        val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        if (from >= total || to < from) {
            ex.responseHeaders.add("Content-Range", "bytes */$total")
            ex.sendResponseHeaders(416, -1)
            return
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
        sendBytes(ex, 206, "audio/wav", wav.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    /** PCM 16-bit mono 8000 Hz WAV with a sine tone whose pitch (300–1000 Hz) depends on [name]. */
    private fun wav(name: String, durationMs: Long): ByteArray {
        val rate = 8000
        val samples = (rate * durationMs / 1000).toInt()
        val dataSize = samples * 2
        val freq = 300.0 + abs(name.hashCode() % 700)
        val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataSize)
        for (i in 0 until samples) buf.putShort((sin(2 * PI * freq * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    // ---- generated images ----

    /** A 64x64 PNG of one colour derived from [name]. */
    private fun image(name: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = name.hashCode() and 0xFFFFFF
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- HTTP helpers ----

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    private fun notFound(ex: HttpExchange) =
        sendJson(ex, 404, JsonObject().apply { addProperty("error", "not found: ${ex.requestURI.path}") })

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) =
        sendBytes(ex, status, "application/json; charset=utf-8", gson.toJson(body).replace("{base}", baseUrl).toByteArray(Charsets.UTF_8))

    private fun sendBytes(ex: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val server = ApiServer().start(port)
    println("API server on ${server.baseUrl}")
    Thread.currentThread().join()
}
