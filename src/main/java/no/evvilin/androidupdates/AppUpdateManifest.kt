/*
 * Holds the fields parseAppUpdateManifest reads from the release manifest JSON.
 */
package no.evvilin.androidupdates

data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minimumVersionCode: Int,
    val apkUrl: String?,
    val sha256: String?,
    val sizeBytes: Long,
)
