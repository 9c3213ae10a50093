/*
 * Reads the app's display label and the device screen width in pixels.
 */
package pl.seldarel.shared.extensions

import android.content.Context
import android.content.res.Resources

fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

object ViewHelper {
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
