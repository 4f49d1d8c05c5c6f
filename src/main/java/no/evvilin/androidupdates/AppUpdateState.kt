/*
 * Snapshot AppUpdater publishes: phase string, pending update, download progress, error.
 */
package no.evvilin.androidupdates

data class AppUpdateState(
    val state: String = "current",
    val update: AppUpdate? = null,
    val downloadedBytes: Long = 0,
    val error: String? = null,
)
