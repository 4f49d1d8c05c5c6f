/*
 * Sets up crash reporting through the PostHog Android SDK so that only exception events are sent,
 * each tagged with the app name, the version and the current identity map. setup builds a config
 * that turns off all automatic capture except error autocapture. Its before-send hook drops every
 * other event and merges the extra properties. updateIdentity may be called before or after setup,
 * and each later exception picks up the latest map.
 */
package no.evvilin.crashreporting

import android.content.Context
import android.util.Log
import com.posthog.PersonProfiles
import com.posthog.PostHogEvent
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig

internal object CrashReporting {
    /**
     * Volatile so that the before-send hook, which may run on another thread, reads the map most
     * recently written by updateIdentity.
     */
    @Volatile
    private var identity: Map<String, String> = emptyMap()

    fun setup(
        context: Context,
        projectToken: String,
        host: String,
        app: String,
        version: String,
    ) {
        // Missing credentials leave reporting off without raising an error.
        if (projectToken.isBlank() || host.isBlank()) return
        try {
            val config =
                PostHogAndroidConfig(projectToken, host).apply {
                    captureApplicationLifecycleEvents = false
                    captureScreenViews = false
                    captureDeepLinks = false
                    captureElementInteractions = false
                    capturePushNotificationSubscriptions = false
                    capturePushNotificationOpened = false
                    captureRageClicks = false
                    captureDeadClicks = false
                    sessionReplay = false
                    surveys = false
                    personProfiles = PersonProfiles.NEVER
                    preloadFeatureFlags = false
                    sendFeatureFlagEvent = false
                    remoteConfig = false
                    errorTrackingConfig.autoCapture = true
                    // Keep the queue small and flush each exception on its own.
                    maxQueueSize = MAX_QUEUE_SIZE
                    flushAt = 1
                    releaseIdentifier = "$app@$version"
                    // Merge order matters: identity entries override event properties with the
                    // same name, and app_name and app_version override both.
                    addBeforeSend { event: PostHogEvent ->
                        // Only crash events are sent.
                        if (event.event != "\$exception") return@addBeforeSend null
                        event.copy(
                            properties = (
                                event.properties.orEmpty() +
                                    identity +
                                    mapOf("app_name" to app, "app_version" to version)
                            ).toMutableMap(),
                        )
                    }
                }
            PostHogAndroid.setup(context.applicationContext, config)
        } catch (_: Exception) {
            // Setup failures are only logged, so no exception from here reaches the caller.
            Log.w("CrashReporting", "Could not initialize crash reporting")
        }
    }

    fun updateIdentity(accessToken: String?) {
        identity = crashIdentity(accessToken)
    }

    private const val MAX_QUEUE_SIZE = 20
}
