// Stand-in for the Gemius SDK's global Config (the SDK is not served here). It only keeps the app
// info and the logging switch; HitLog reads both when it records a hit.
package com.gemius.sdk

object Config {

    @Volatile
    private var logging = false

    @Volatile
    var appName: String? = null
        private set

    @Volatile
    var appVersion: String? = null
        private set

    fun setAppInfo(name: String, version: String?) {
        appName = name
        appVersion = version
    }

    /**
     * When on, every recorded hit is also written with Log.d.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        logging = enabled
    }

    fun isLoggingEnabled(): Boolean {
        return logging
    }
}
