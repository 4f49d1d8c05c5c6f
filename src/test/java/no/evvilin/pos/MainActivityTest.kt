/*
 * Drives MainActivity under Robolectric against the local backend, calling the bridge as the page
 * would. The Activity is launched lazily on first use of controller, webView or bridge, after
 * @Before has started the backend, network and WorkManager. Because start and token requests
 * finish on the Activity's background thread, shows and pageHeard poll with until, and pageHeard
 * reads the event detail out of the last evaluated script.
 */
package no.evvilin.pos

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import java.net.URL
import java.time.Duration
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.backend.BackendStandIn
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val releaseFolder = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private val context = RuntimeEnvironment.getApplication()
    private val session = DeviceSession(context)
    private val onboarding = "$BACKEND/device_onboarding"
    private val controller by lazy { launchShell() }
    private val webView by lazy { controller.get().webView }
    private val bridge by lazy { webView.bridge }

    @Before
    fun startHost() {
        backend = startHost(releaseFolder.root)
    }

    @After
    fun stopHost() = backend.stop()

    private fun shows(url: String) = until { shadowOf(webView).lastLoadedUrl == url }

    private fun pageHeard(requestId: String): JSONObject {
        // Waiting for the request id keeps an earlier event, such as networkState, from being read
        // as this answer.
        until { shadowOf(webView).lastEvaluatedJavascript.contains(requestId) }
        return JSONObject(shadowOf(webView).lastEvaluatedJavascript.substringAfter("detail: ").dropLast(2))
    }

    // As staff do on the onboarding page.
    private fun boardDevice(): String {
        val connection = URL(onboarding).openConnection()
        connection.doOutput = true
        // doOutput makes the connection POST the JWK, which boards the key and returns a token.
        connection.getOutputStream().write("""{"publicKey":${bridge.getDevicePublicKeyJwk()}}""".toByteArray())
        return JSONObject(connection.getInputStream().reader().readText()).getString("accessToken")
    }

    @Test
    fun startOpensOnboardingUntilTheBackendKnowsTheDevice() {
        shows(onboarding)
        boardDevice()
        val stale = tokenExpiringIn(3600)
        bridge.completeDeviceOnboarding(stale)
        // logOut drops the onboarding token; start then fetches a new one because the key is
        // boarded, so the stored token must differ.
        bridge.logOut()
        shows(BACKEND)
        assertNotEquals(stale, session.validAccessToken()!!)
    }

    @Test
    fun bridgeOnboardsThenServesAndRenewsTheAccessToken() {
        shows(onboarding)
        bridge.completeDeviceOnboarding(boardDevice())
        bridge.ensureValidAccessToken("first")
        assertEquals(session.validAccessToken(), pageHeard("first").getString("accessToken"))

        // A token expired 10 s ago is not valid, so the request must renew it from the backend.
        bridge.completeDeviceOnboarding(tokenExpiringIn(-10))
        bridge.ensureValidAccessToken("second")
        val renewed = pageHeard("second").getString("accessToken")
        assertEquals(renewed, session.validAccessToken())
    }

    @Test
    fun rejectedDeviceIsOnboardedAnewAndAnUnreachableBackendKeepsTheToken() {
        shows(onboarding)
        // This key was never boarded, so renewal is expected to fail for good: token dropped,
        // onboarding shown.
        bridge.completeDeviceOnboarding(tokenExpiringIn(-10))
        bridge.reload()
        bridge.ensureValidAccessToken("rejected")
        assertTrue(pageHeard("rejected").has("error"))
        shows(onboarding)
        val storedToken = { context.getSharedPreferences("device-session", 0).getString("accessToken", null) }
        assertNull(storedToken())

        // With the backend down the failure is expected to be transient, so the token stays
        // stored.
        backend.stop()
        bridge.completeDeviceOnboarding(tokenExpiringIn(-10))
        bridge.ensureValidAccessToken("offline")
        assertTrue(pageHeard("offline").has("error"))
        assertNotNull(storedToken())
    }

    @Test
    fun lostNetworkShowsTheOfflineViewUntilReload() {
        assertEquals("ONLINE", bridge.getNetworkState())
        assertEquals("ONLINE", pageHeard("networkState").getString("state"))
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Reports the active network lost to every registered callback.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)
        bridge.reload()
        shows(BACKEND)
    }

    @Test
    fun updateInstallsOnlyWhenReadyOnASafePage() {
        // Version 5 is newer than the shell's 4, and the stored token makes start load the web app
        // rather than onboarding.
        writeRelease(releaseFolder.root, 5, ByteArray(1000))
        session.storeAccessToken(tokenExpiringIn(3600))
        val updater = AppUpdater.get(controller.get())
        until { updater.state.state == "ready" }
        assertEquals(1000, context.filesDir.resolve("update.apk").length())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bridge.getPaymentsAppReturnUrl() + "?response=ok")))
        // The return link's query lands on the shown page, here the web app root.
        assertEquals("$BACKEND?response=ok", shadowOf(webView).lastLoadedUrl)
        assertEquals(4, JSONObject(bridge.getShellInfo()).getInt("versionCode"))
        // Staged, but from this page installing is expected to be refused.
        assertFalse(JSONObject(bridge.getUpdateState()).getBoolean("canInstall"))
        val cashRegister = "$BACKEND/nb/t/shop/retail_home/cash_registers/1"
        // Records a cash register page as shown, where installing is expected to be allowed and
        // opens one installer session.
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, cashRegister, false)
        bridge.installUpdate()
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)

        // Without release.json the forced retry is expected to end in error, withdrawing
        // canInstall.
        releaseFolder.root.resolve("release.json").delete()
        bridge.retryUpdate()
        until { updater.state.state == "error" }
        assertFalse(JSONObject(bridge.getUpdateState()).getBoolean("canInstall"))
    }
}
