// Stand-in for Anko's Context.runOnUiThread (anko is not served here), the one extension the app
// calls.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Runs f at once on the main thread; from any other thread it is posted to the main looper.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}
