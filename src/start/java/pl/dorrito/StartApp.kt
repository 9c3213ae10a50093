/*
 * Runs the app once inside Robolectric and dumps one screen, as text and as a PNG. The API server
 * starts first so the activity's first requests find it. The main looper is then pumped in real
 * time, once before and once after switching destination, so answers from other threads get
 * delivered. After the text dump, the decor view is measured and laid out at exactly 720 by 1280
 * pixels, which is the size of the bitmap it is drawn into.
 */
package pl.dorrito

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.BindException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.seldarel.stubs.ApiServer

/**
 * The start: serves the replacement API, opens MainActivity in Robolectric (the host), goes to the
 * menu destination named by -Dscreen (navigation_radio by default), prints what the screen shows
 * and draws it into target/screen-<destination>.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // A BindException means port 8090 is taken, and the run goes on with whatever already
        // serves there.
        try {
            ApiServer().start(8090)
        } catch (e: BindException) {
            println("API server already runs on port 8090")
        }
        // The Android clock starts at 1970 in Robolectric; a device's shows now (DateUtils.isToday reads it).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = System.getProperty("screen", "navigation_radio")
        run(3000)
        // getIdentifier returns 0 for a name with no id in the app's resources.
        activity.selectMenuItem(activity.resources.getIdentifier(screen, "id", activity.packageName))
        run(4000)
        val root = activity.window.decorView
        println("== $screen ==")
        print(root, "")
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn into ${file.path}")
    }

    /**
     * Pumps the main looper for about ms of wall-clock time, idling it every 20 ms so work posted
     * by other threads runs as it arrives.
     */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun print(view: View, indent: String) {
        // A view that is not VISIBLE is skipped together with all its children. Only TextViews
        // with text are printed, each child indented two spaces more than its parent.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
