/*
 * Tests app updates under Robolectric: AppUpdateWorker against release files served by the local
 * backend, parseAppUpdateManifest against edited manifests, and decideAppUpdate against crafted
 * offers. runWorker writes a release, starts the backend, runs one worker to completion and stops
 * the backend even when the worker fails.
 */
package no.evvilin.androidupdates

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import no.evvilin.pos.startHost
import no.evvilin.pos.writeRelease
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule
    val releaseFolder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    private fun runWorker(versionCode: Int, sha256: String? = null): Result {
        writeRelease(releaseFolder.root, versionCode, ByteArray(10), sha256)
        val backend = startHost(releaseFolder.root)
        try {
            return TestListenableWorkerBuilder<AppUpdateWorker>(context).build().startWork().get()
        } finally {
            backend.stop()
        }
    }

    @Test
    fun workerStagesOnlyAVerifiedNewerRelease() {
        // Version 4 is expected to count as current; version 5 with a digest given in place of the
        // APK's own is expected to retry, report error and leave no update.apk.
        assertEquals(Result.success(), runWorker(4))
        assertEquals("current", AppUpdater.get(context).state.state)
        assertEquals(Result.retry(), runWorker(5, "0".repeat(64)))
        assertEquals("error", AppUpdater.get(context).state.state)
        assertFalse(File(context.filesDir, "update.apk").exists())
    }

    @Test
    fun manifestIsRejectedUnlessAnIntegerSchema2Apk() {
        writeRelease(releaseFolder.root, 5, ByteArray(1))
        val manifest = releaseFolder.root.resolve("release.json").readText()
        // Each call reparses the valid manifest and changes one field before parsing it again.
        fun rejects(change: JSONObject.() -> Unit) =
            assertThrows(Exception::class.java) { parseAppUpdateManifest(JSONObject(manifest).apply(change)) }
        rejects { put("schema_version", 1) }
        rejects { getJSONObject("installer").put("format", "aab") }
        rejects { put("latest_version_code", 3.0) }
        // 3000000000 is a whole number beyond Int's range, so it must be rejected too.
        rejects { put("latest_version_code", 3000000000L) }
    }

    @Test
    fun onlyANewerWellFormedReleaseIsOffered() {
        val offer = AppUpdateManifest(5, "1.5", 0, "https://localhost/app.apk", "a".repeat(64), 10)
        // With version 5 installed the offer is not newer; the next four each change one field
        // with version 4 installed: a minimum of 6, a 63-character digest, user info in the URL, a
        // file URL.
        assertNull(decideAppUpdate(offer, 5))
        assertNull(decideAppUpdate(offer.copy(minimumVersionCode = 6), 4))
        assertNull(decideAppUpdate(offer.copy(sha256 = "a".repeat(63)), 4))
        assertNull(decideAppUpdate(offer.copy(apkUrl = "https://user@localhost/app.apk"), 4))
        assertNull(decideAppUpdate(offer.copy(apkUrl = "file://localhost/app.apk"), 4))
        // A minimum of 5 above installed 4 marks the offer required.
        assertTrue(decideAppUpdate(offer.copy(minimumVersionCode = 5), 4)!!.required)
    }
}
