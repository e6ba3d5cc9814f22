/*
 * Sets up process-wide state at app start: each singleton store below gets the Application
 * context, then Crashlytics is tagged with build keys when a Firebase app exists.
 */
package online.galvivio.runner

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import online.galvivio.runner.analytics.Track
import online.galvivio.runner.data.LastTicket
import online.galvivio.runner.data.TicketPlanStore
import online.galvivio.runner.data.TicketPrefs
import online.galvivio.runner.data.TokenNames
import online.galvivio.runner.data.Watchlist
import online.galvivio.runner.net.ButterApi
import online.galvivio.runner.net.LanviraSession

class RunnerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // These objects receive the Application context, which lives as long as the process, so
        // keeping it does not hold onto any activity.
        ButterApi.init(this)
        TicketPrefs.init(this)
        LanviraSession.init(this)
        LastTicket.init(this)
        TicketPlanStore.init(this)
        Track.init(this)
        TokenNames.init(this)
        Watchlist.init(this)
        initCrashlytics()
    }

    // Stamps build keys on Crashlytics; skipped when Firebase isn't configured.
    private fun initCrashlytics() {
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseCrashlytics.getInstance().apply {
            // These keys are literals rather than build-generated values, so they must be updated
            // here to match each release.
            setCustomKey("version_name", "0.7.11-run")
            setCustomKey("version_code", 147)
        }
    }
}
