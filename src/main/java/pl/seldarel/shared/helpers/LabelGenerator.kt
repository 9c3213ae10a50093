/*
 * Builds display strings: durations from seconds, a referer URL from the package name, and the app
 * label.
 */
package pl.seldarel.shared.helpers

import pl.seldarel.shared.extensions.getAppName

object LabelGenerator {

    /**
     * 75 gives "1:15", 3725 gives "1:02:05".
     */
    fun durationDescription(seconds: Long): String {
        val hours = seconds / 3600
        // Minutes are taken from what the hours leave over, so 3725 gives 2, not 62.
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest) else "%d:%02d".format(minutes, rest)
    }

    fun referer(): String = "https://" + MyApplication.getInstance().packageName

    fun appName(): String = MyApplication.getInstance().getAppName()
}
