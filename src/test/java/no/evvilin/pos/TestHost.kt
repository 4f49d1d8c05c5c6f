package no.evvilin.pos

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import no.evvilin.backend.BackendStandIn
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

const val BACKEND = "http://localhost:8787"

/** The host's part under Robolectric: the backend stand-in on sb-config's port, a validated network, WorkManager. */
fun startHost(releaseFolder: File): BackendStandIn {
    val context: Context = RuntimeEnvironment.getApplication()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    return BackendStandIn(8787, releaseFolder).start()
}

/** Runs the main looper until the condition holds; bridge calls answer from a background thread. */
fun until(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("Condition not met")
}

/** Boards the device at the stand-in, as staff do on the onboarding page; returns its access token. */
fun boardDevice(publicKeyJwk: String): String {
    val connection = URL("$BACKEND/device_onboarding").openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write("""{"publicKey":$publicKeyJwk}""".toByteArray()) }
    return JSONObject(connection.inputStream.reader().readText()).getString("accessToken")
}

fun unsignedToken(expiresInSeconds: Long): String {
    val claims = """{"sub":"x","exp":${System.currentTimeMillis() / 1000 + expiresInSeconds}}"""
    return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".sig"
}

/** Writes a release (manifest and APK) into the stand-in's release folder. */
fun writeRelease(folder: File, versionCode: Int, apk: ByteArray, sha256: String? = null) {
    val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    File(folder, "app.apk").writeBytes(apk)
    val installer = JSONObject()
        .put("format", "apk")
        .put("url", "$BACKEND/app.apk")
        .put("sha256", sha256 ?: digest)
        .put("size_bytes", apk.size)
    val manifest = JSONObject()
        .put("schema_version", 2)
        .put("latest_version_code", versionCode)
        .put("latest_version", "1.$versionCode")
        .put("minimum_supported_version_code", 0)
        .put("installer", installer)
    File(folder, "release.json").writeText(manifest.toString())
}
