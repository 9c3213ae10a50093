/*
 * Sets up the process at start: the shared instance first, then the administrator, then analytics.
 */
package pl.seldarel.shared.helpers

import android.app.Application
import pl.seldarel.shared.R
import pl.seldarel.shared.extensions.getAppName
import pl.seldarel.shared.helpers.analitics.AnalyticsManager

class MyApplication : Application() {

    val administrator: AppAdministrator
        get() = AppAdministrator.getInstance()

    override fun onCreate() {
        super.onCreate()
        // Set first because prepareAdministrator and the API clients reach the application through
        // getInstance. Before this line, that call throws for the unset lateinit.
        instance = this
        administrator.prepareAdministrator(this)
        AnalyticsManager.getInstance().initialize(this, getAppName(), getString(R.string.gemius_stream_id), getString(R.string.gemius_audience_id))
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
