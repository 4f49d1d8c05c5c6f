// Stand-in for PostHog's Android library: the posthog-android served here lacks options that
// CrashReporting sets. It keeps them as plain settings and hands on to PostHog's core library.
package com.posthog.android

import android.content.Context
import com.posthog.PostHog
import com.posthog.PostHogConfig
import java.io.File

open class PostHogAndroidConfig(apiKey: String, host: String) : PostHogConfig(apiKey, host) {
    var captureApplicationLifecycleEvents = true
    var captureScreenViews = true
    var captureDeepLinks = true
    var captureElementInteractions = false
    var capturePushNotificationSubscriptions = false
    var capturePushNotificationOpened = false
    var captureRageClicks = false
    var captureDeadClicks = false
}

object PostHogAndroid {
    fun setup(context: Context, config: PostHogAndroidConfig) {
        // The core's queue drops events that it has nowhere to store.
        config.storagePrefix = File(context.cacheDir, "posthog").absolutePath
        PostHog.setup(config)
    }
}
