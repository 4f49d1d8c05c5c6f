/*
 * Holds a validated release that decideAppUpdate built for the installed version.
 */
package no.evvilin.androidupdates

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val required: Boolean,
    val minimumVersionCode: Int = 0,
)
