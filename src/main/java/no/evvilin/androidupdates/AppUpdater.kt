/*
 * Fetches a JSON release manifest, decides whether it names a newer valid APK, downloads that APK
 * into app storage while hashing it, and hands the staged file to PackageInstaller. checkAndStage
 * drives the flow: it reads the manifest URL from an asset properties file, calls
 * parseAppUpdateManifest and then decideAppUpdate, and publishes progress through state. install
 * copies whatever update.apk holds, so it relies on an earlier checkAndStage that left state at
 * "ready". get keeps one AppUpdater per application context.
 */
package no.evvilin.androidupdates

import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageInstaller
import java.io.File
import java.net.URI
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Properties

import org.json.JSONObject

class AppUpdater private constructor(private val context: Context) {
    /**
     * Assigned only inside the synchronized checkAndStage; volatile lets other threads read
     * progress during a download.
     */
    @Volatile
    var state = AppUpdateState()
        private set

    /**
     * One fixed path: each download overwrites it, and a no-update result or any failure deletes
     * it.
     */
    private val stagedApk = File(context.filesDir, "update.apk")

    @Synchronized
    fun checkAndStage(force: Boolean): Boolean {
        // A staged, verified APK skips the network check unless forced.
        if (!force && state.state == "ready") return true
        return try {
            val settings = Properties().apply { context.assets.open("sb-config.properties").use { load(it) } }
            val manifest = parseAppUpdateManifest(JSONObject(URL(settings.getProperty("update_manifest_url")).readText()))
            @Suppress("DEPRECATION")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            val update = decideAppUpdate(manifest, installed)
            // A manifest that is not newer or fails validation also clears any earlier staged file
            // and resets to the default "current" state.
            if (update == null) {
                stagedApk.delete()
                state = AppUpdateState()
                return true
            }
            // Replaces the previous state, so downloadedBytes restarts at 0.
            state = AppUpdateState("downloading", update)
            val digest = MessageDigest.getInstance("SHA-256")
            DigestInputStream(URL(update.apkUrl).openStream(), digest).use { input ->
                stagedApk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var count = input.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        // Each read adds its own count, which can be less than the 64 KiB buffer.
                        state = state.copy(downloadedBytes = state.downloadedBytes + count)
                        count = input.read(buffer)
                    }
                }
            }
            // Both checks run after the whole stream is saved; a mismatch throws
            // IllegalStateException, and the catch then deletes the file.
            check(state.downloadedBytes == update.sizeBytes) { "Size does not match the release" }
            // Lowercase hex of the digest over exactly the bytes written; the manifest hash is
            // compared ignoring case.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            check(sha256.equals(update.sha256, ignoreCase = true)) { "SHA-256 does not match the release" }
            state = state.copy(state = "ready")
            true
        } catch (exception: Exception) {
            stagedApk.delete()
            // Drops the update and progress; the message falls back to toString when null.
            state = AppUpdateState("error", error = exception.message ?: exception.toString())
            false
        }
    }

    /** PackageInstaller's confirmation comes back to the launch activity. */
    fun install() {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Streams the staged file into a new full-install session without checking state.
        installer.openSession(installer.createSession(params)).use { session ->
            session.openWrite("update.apk", 0, stagedApk.length()).use { output ->
                stagedApk.inputStream().use { it.copyTo(output) }
            }
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The PendingIntent is mutable, which lets the installer fill in its status extras.
            session.commit(PendingIntent.getActivity(context, 0, launch, flags).intentSender)
        }
    }

    companion object {
        private var instance: AppUpdater? = null

        /**
         * A cached instance is reused only for the same application context; otherwise a fresh
         * one, with default state, replaces it.
         */
        fun get(context: Context): AppUpdater = synchronized(this) {
            val application = context.applicationContext
            instance?.takeIf { it.context == application } ?: AppUpdater(application).also { instance = it }
        }
    }
}

/**
 * Returns null rather than throwing when the manifest is not newer or is malformed. Example:
 * installed 40, versionCode 42 and minimum 41 give required true; minimum 40 gives required false.
 */
fun decideAppUpdate(manifest: AppUpdateManifest, installedVersionCode: Int): AppUpdate? {
    val apkUrl = manifest.apkUrl ?: return null
    val sha256 = manifest.sha256 ?: return null
    if (manifest.versionCode <= installedVersionCode) return null
    if (
        manifest.minimumVersionCode < 0 ||
        manifest.minimumVersionCode > manifest.versionCode ||
        manifest.versionName.isBlank() ||
        manifest.sizeBytes <= 0 ||
        !sha256.matches(Regex("[a-fA-F0-9]{64}"))
    ) return null
    val downloadUrl = runCatching { URI(apkUrl) }.getOrNull() ?: return null
    // Only http or https URLs with a host and no embedded user info pass.
    if (downloadUrl.scheme !in setOf("https", "http") || downloadUrl.host.isNullOrBlank() || downloadUrl.userInfo != null) return null
    return AppUpdate(
        versionCode = manifest.versionCode,
        versionName = manifest.versionName,
        apkUrl = apkUrl,
        sizeBytes = manifest.sizeBytes,
        sha256 = sha256,
        required = manifest.minimumVersionCode > installedVersionCode,
        minimumVersionCode = manifest.minimumVersionCode,
    )
}

/**
 * org.json keeps JSON integers as Int or Long, so a value such as 3.0 or "3" is rejected rather
 * than coerced.
 */
private fun JSONObject.exactManifestLong(key: String): Long {
    val value = get(key)
    require(value is Int || value is Long) { "Release field $key must be an integer" }
    return value.toLong()
}

/**
 * Rejects negatives and anything above Int.MAX_VALUE; 2147483648 fails here instead of wrapping.
 */
private fun JSONObject.exactManifestInt(key: String): Int =
    exactManifestLong(key).also { require(it in 0..Int.MAX_VALUE.toLong()) { "Release field $key is outside Android's version range" } }.toInt()

/**
 * Throws on a wrong schema, a non-apk installer, a missing key or a non-integer number, and
 * checkAndStage turns that into the error state.
 */
fun parseAppUpdateManifest(body: JSONObject): AppUpdateManifest {
    require(body.exactManifestInt("schema_version") == 2) { "Unsupported release manifest" }
    val installer = body.getJSONObject("installer")
    require(installer.getString("format") == "apk") { "The release is not an APK" }
    return AppUpdateManifest(
        versionCode = body.exactManifestInt("latest_version_code"),
        versionName = body.getString("latest_version"),
        minimumVersionCode = body.exactManifestInt("minimum_supported_version_code"),
        apkUrl = installer.getString("url"),
        sha256 = installer.getString("sha256"),
        sizeBytes = installer.exactManifestLong("size_bytes"),
    )
}
