/*
 * At startup, sets up crash reporting, then sets its identity from the access token stored in the
 * private device-session preferences, or null when none is stored.
 */
package no.evvilin.pos

import android.app.Application
import no.evvilin.crashreporting.CrashReporting

class PosApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        CrashReporting.setup(
            this,
            projectToken = "",
            host = "https://eu.i.posthog.com",
            app = "android-pos",
            version = "",
        )

        val preferences = getSharedPreferences("device-session", MODE_PRIVATE)
        CrashReporting.updateIdentity(preferences.getString("accessToken", null))
    }
}
