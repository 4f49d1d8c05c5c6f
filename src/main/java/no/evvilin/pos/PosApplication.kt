package no.evvilin.pos

import android.app.Application
import no.evvilin.crashreporting.CrashReporting

class PosApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        CrashReporting.setup(
            this,
            posthogKey = "",
            posthogHost = "https://eu.i.posthog.com",
            appTag = "android-pos",
            releaseVersion = "",
        )

        val preferences = getSharedPreferences("device-session", MODE_PRIVATE)
        CrashReporting.updateIdentity(preferences.getString("accessToken", null))
    }
}
