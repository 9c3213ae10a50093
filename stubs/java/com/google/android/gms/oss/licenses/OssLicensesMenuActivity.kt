// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served here): one
// scrollable text listing the open-source libraries the app uses and their licence.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Licencje"

        val padding = (16 * resources.displayMetrics.density).toInt()
        val textView = TextView(this)
        textView.setPadding(padding, padding, padding, padding)
        textView.text = LIBRARIES.joinToString("\n\n") { "$it\n$LICENSE" }

        val scrollView = ScrollView(this)
        scrollView.addView(textView)
        setContentView(scrollView)
    }

    companion object {
        private const val LICENSE = "Apache License 2.0"

        /**
         * The list is fixed and every entry carries one licence name, while the library's activity
         * lists build-generated entries that each open their full licence text.
         */
        private val LIBRARIES = listOf(
            "AndroidX",
            "ExoPlayer",
            "Coil",
            "Picasso",
            "Retrofit",
            "OkHttp",
            "Gson",
            "RecyclerView Swipe Decorator",
            "Kotlin"
        )
    }
}
