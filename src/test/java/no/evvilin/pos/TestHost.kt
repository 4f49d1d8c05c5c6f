/*
 * Shared helpers for the shell and update tests: startHost readies Robolectric's connectivity and
 * WorkManager and starts BackendStandIn on the BACKEND port; launchShell, webView and bridge reach
 * the Activity through Robolectric shadows; token and writeRelease build the inputs the backend
 * and app read.
 */
package no.evvilin.pos

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import no.evvilin.backend.BackendStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

const val BACKEND = "http://localhost:8787"

/** Android's and the backend's part: the stand-in on sb-config's port, a validated network, WorkManager. */
fun startHost(releaseFolder: File): BackendStandIn {
    val context = RuntimeEnvironment.getApplication()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Gives the active network the VALIDATED capability before any shell starts.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Installs the test WorkManager so getInstance works in MainActivity and in workers.
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    return BackendStandIn(8787, releaseFolder).start()
}

fun launchShell() = Robolectric.buildActivity(MainActivity::class.java).setup()

val MainActivity.webView get() = shadowOf(this).contentView as WebView

val WebView.bridge get() = shadowOf(this).getJavascriptInterface(PosShellBridge.JS_NAME) as PosShellBridge

/** Bridge calls answer from a background thread. */
fun until(condition: () -> Boolean) {
    // Up to 500 rounds with 10 ms sleeps, about 5 s in all; each round first runs pending
    // main-looper tasks, so runOnUiThread posts from background threads take effect.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("Condition not met")
}

/**
 * Only the middle part carries claims; it uses padded Base64url, which Java's URL decoder also
 * accepts.
 */
fun token(vararg claims: Pair<String, Any>) =
    "e30." + Base64.getUrlEncoder().encodeToString(JSONObject(claims.toMap()).toString().toByteArray()) + ".sig"

/**
 * E.g. seconds -10 puts exp 10 s in the past, which validAccessToken rejects.
 */
fun tokenExpiringIn(seconds: Long) = token("exp" to System.currentTimeMillis() / 1000 + seconds)

fun writeRelease(folder: File, versionCode: Int, apk: ByteArray, sha256: String? = null) {
    // Lowercase hex SHA-256 of apk, used unless sha256 overrides it.
    val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    File(folder, "app.apk").writeBytes(apk)
    File(folder, "release.json").writeText(
        """{"schema_version": 2, "latest_version_code": $versionCode, "latest_version": "1",
        "minimum_supported_version_code": 0, "installer": {"format": "apk", "url": "$BACKEND/app.apk",
        "sha256": "${sha256 ?: digest}", "size_bytes": ${apk.size}}}""",
    )
}
