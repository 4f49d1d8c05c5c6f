package no.evvilin.androidupdates

import java.net.URI

import org.json.JSONObject

/**
 * Returns null unless the manifest offers a newer, well-formed build; null apkUrl or sha256 also
 * yields null.
 */
fun decideAppUpdate(manifest: AppUpdateManifest, installedVersionCode: Int): AppUpdate? {
    val apkUrl = manifest.apkUrl ?: return null
    val sha256 = manifest.sha256 ?: return null
    if (manifest.versionCode <= installedVersionCode) return null
    // A minimum above the offered version would leave the update itself unsupported.
    if (
        manifest.minimumVersionCode < 0 ||
        manifest.minimumVersionCode > manifest.versionCode ||
        manifest.versionName.isBlank() ||
        manifest.sizeBytes <= 0 ||
        !sha256.matches(Regex("[a-fA-F0-9]{64}"))
    ) return null
    val downloadUrl = runCatching { URI(apkUrl) }.getOrNull() ?: return null
    // Only absolute http(s) URLs with a host and no embedded credentials pass.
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

private fun JSONObject.exactManifestLong(key: String): Long {
    val value = get(key)
    // Floating values such as 3.0 are rejected rather than truncated.
    require(value is Int || value is Long) { "Release field $key must be an integer" }
    return (value as Number).toLong()
}

/**
 * Range check before toInt(): 3000000000 fails instead of wrapping negative.
 */
private fun JSONObject.exactManifestInt(key: String): Int =
    exactManifestLong(key).also { require(it in 0..Int.MAX_VALUE.toLong()) { "Release field $key is outside Android's version range" } }.toInt()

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
