// Stand-in for the logEvent builder of firebase-analytics-ktx (that module is not served here). It
// builds the Bundle and hands it to the real FirebaseAnalytics.logEvent(name, bundle).
package com.google.firebase.analytics.ktx

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    val builder = ParametersBuilder()
    builder.block()
    logEvent(name, builder.bundle)
}

class ParametersBuilder {

    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
