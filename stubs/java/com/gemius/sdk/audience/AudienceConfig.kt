// Stand-in for the Gemius SDK's AudienceConfig singleton (the SDK is not served here). It only
// holds the values the app sets.
package com.gemius.sdk.audience

class AudienceConfig private constructor() {

    @Volatile
    var hitCollectorHost: String? = null

    @Volatile
    var scriptIdentifier: String? = null

    companion object {
        private val singleton = AudienceConfig()

        fun getSingleton(): AudienceConfig {
            return singleton
        }
    }
}
