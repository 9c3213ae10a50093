package pl.dorrito

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.BindException
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import pl.seldarel.stubs.ApiServer

/**
 * The replacement API server on the port of the app's api_base_url setting, once per test JVM.
 */
object TestServer {
    private var started = false

    fun start() {
        if (started) return
        try {
            ApiServer().start(8090)
        } catch (e: BindException) {
            // already served on this machine
        }
        started = true
    }
}

/**
 * Runs the main looper until the condition holds: network answers arrive from other threads. A
 * [clockStepMs] above 0 also moves the paused clock that much each round, for the player's and the
 * image loaders' threads, which wait on it.
 */
fun waitUntil(timeoutMs: Long = 10000, clockStepMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}
