package no.evvilin.pos

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebView
import java.time.Duration
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.backend.BackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val releaseFolder = TemporaryFolder()
    private lateinit var backend: BackendStandIn
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val onboarding = "$BACKEND/device_onboarding"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private lateinit var bridge: PosShellBridge

    @Before
    fun startHost() {
        backend = startHost(releaseFolder.root)
    }

    @After
    fun stopHost() = backend.stop()

    private fun launch(expectedUrl: String) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = shadowOf(controller.get()).contentView as WebView
        bridge = shadowOf(webView).getJavascriptInterface(PosShellBridge.JS_NAME) as PosShellBridge
        until { shadowOf(webView).lastLoadedUrl == expectedUrl }
    }

    private fun pageHeard(text: String) = shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains(text)

    @Test
    fun startOpensOnboardingUntilTheBackendKnowsTheDevice() {
        launch(onboarding)
        boardDevice(bridge.getDevicePublicKeyJwk())
        launch(BACKEND)
        assertTrue(DeviceSession(context).validAccessToken() != null)
    }

    @Test
    fun bridgeOnboardsThenServesAndRenewsTheAccessToken() {
        launch(onboarding)
        val token = boardDevice(bridge.getDevicePublicKeyJwk())
        bridge.completeDeviceOnboarding(token)
        bridge.ensureValidAccessToken("first")
        until { pageHeard("first") }
        assertTrue(pageHeard(token))

        bridge.completeDeviceOnboarding(unsignedToken(-10))
        bridge.ensureValidAccessToken("second")
        until { pageHeard("second") }
        val renewed = JSONObject(shadowOf(webView).lastEvaluatedJavascript.substringAfter("detail: ").dropLast(2))
        assertEquals(DeviceSession(context).validAccessToken(), renewed.getString("accessToken"))
    }

    @Test
    fun rejectedDeviceGetsTheErrorAndOnboardingAndLogOutForgetsTheToken() {
        launch(onboarding)
        bridge.completeDeviceOnboarding(unsignedToken(3600))
        bridge.logOut()
        until { DeviceSession(context).validAccessToken() == null }

        bridge.completeDeviceOnboarding(unsignedToken(-10))
        bridge.reload()
        until { shadowOf(webView).lastLoadedUrl == BACKEND }
        bridge.ensureValidAccessToken("rejected")
        until { pageHeard("rejected") && shadowOf(webView).lastLoadedUrl == onboarding }
        assertTrue(pageHeard("\"error\""))
        assertNull(context.getSharedPreferences("device-session", 0).getString("accessToken", null))
    }

    @Test
    fun paymentsAppReturnLoadsTheShownPageWithTheLinksQuery() {
        DeviceSession(context).storeAccessToken(unsignedToken(3600))
        launch(BACKEND)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bridge.getPaymentsAppReturnUrl() + "?response=ok")))
        until { shadowOf(webView).lastLoadedUrl == "$BACKEND?response=ok" }
        assertEquals(4, JSONObject(bridge.getShellInfo()).getInt("versionCode"))
    }

    @Test
    fun lostNetworkShowsTheOfflineViewUntilReload() {
        DeviceSession(context).storeAccessToken(unsignedToken(3600))
        launch(BACKEND)
        assertEquals("ONLINE", bridge.getNetworkState())
        assertTrue(pageHeard("\"state\":\"ONLINE\""))
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)
        bridge.reload()
        until { shadowOf(webView).lastLoadedUrl == BACKEND }
    }

    @Test
    fun updateInstallsOnlyOnSafePagesAndRetryForcesACheck() {
        writeRelease(releaseFolder.root, 5, ByteArray(1000) { it.toByte() })
        DeviceSession(context).storeAccessToken(unsignedToken(3600))
        launch(BACKEND)
        until { AppUpdater.get(context).state.state == "ready" }
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "$BACKEND/nb/t/shop/retail_home/cash_registers/1", false)
        assertTrue(JSONObject(bridge.getUpdateState()).getBoolean("canInstall"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bridge.getPaymentsAppReturnUrl() + "?response=ok")))
        until { shadowOf(webView).lastLoadedUrl.endsWith("?response=ok") }
        assertFalse(JSONObject(bridge.getUpdateState()).getBoolean("canInstall"))

        releaseFolder.root.resolve("release.json").delete()
        bridge.retryUpdate()
        until { AppUpdater.get(context).state.state == "error" }
        assertNotEquals(null, AppUpdater.get(context).state.error)
    }
}
