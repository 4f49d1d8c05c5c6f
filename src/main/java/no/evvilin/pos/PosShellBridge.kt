/*
 * Exposes native functions to the WebView page under JS_NAME. Device key and token storage calls
 * go to DeviceKeys and DeviceSession, while session, network, reload and update calls are
 * forwarded to Host, whose states come back as strings. WebView runs these methods on its own
 * bridge thread rather than the main thread, so Host implementations must handle that.
 */
package no.evvilin.pos

import android.webkit.JavascriptInterface
import org.json.JSONObject

/** Native surface exposed to the WebView's JavaScript as evvilinPosShellNative. */
class PosShellBridge(
    private val keys: DeviceKeys,
    private val session: DeviceSession,
    private val host: Host,
) {
    /**
     * Implemented by the embedding side; ensureValidAccessToken returns nothing, so its result
     * does not come back through this call.
     */
    interface Host {
        fun ensureValidAccessToken(requestId: String)
        fun logOut()
        fun currentNetworkState(): String
        fun reloadFromOfflineView()
        fun currentUpdateState(): String
        fun installUpdate()
        fun retryUpdate()
    }

    companion object {
        const val JS_NAME = "evvilinPosShellNative"
        const val PAYMENTS_APP_RETURN_URL = "snowbeepos://payments-app-return"
        const val PAYMENTS_APP_BOARDING_RETURN_URL = "snowbeepos://payments-app-boarding"
        /**
         * Host parts of the two return URLs above; change them together.
         */
        const val PAYMENTS_APP_RETURN_HOST = "payments-app-return"
        const val PAYMENTS_APP_BOARDING_RETURN_HOST = "payments-app-boarding"
    }

    @JavascriptInterface
    fun getDevicePublicKeyJwk(): String = keys.publicKeyJwk().toString()

    @JavascriptInterface
    fun signDeviceChallenge(challenge: String): String = keys.signChallenge(challenge)

    @JavascriptInterface
    fun completeDeviceOnboarding(accessToken: String) {
        // Stores the token exactly as the page passes it; nothing is checked here.
        session.storeAccessToken(accessToken)
    }

    @JavascriptInterface
    fun ensureValidAccessToken(requestId: String) {
        host.ensureValidAccessToken(requestId)
    }

    @JavascriptInterface
    fun logOut() {
        host.logOut()
    }

    @JavascriptInterface
    fun getPaymentsAppReturnUrl(): String = PAYMENTS_APP_RETURN_URL

    @JavascriptInterface
    fun getPaymentsAppBoardingReturnUrl(): String = PAYMENTS_APP_BOARDING_RETURN_URL

    @JavascriptInterface
    fun getNetworkState(): String = host.currentNetworkState()

    @JavascriptInterface
    fun getShellInfo(): String = JSONObject()
        .put("platform", "android")
        .put("versionName", "")
        .put("versionCode", 4)
        .toString()

    // Called from the offline view.
    @JavascriptInterface
    fun reload() = host.reloadFromOfflineView()

    @JavascriptInterface
    fun getUpdateState(): String = host.currentUpdateState()

    @JavascriptInterface
    fun installUpdate() = host.installUpdate()

    @JavascriptInterface
    fun retryUpdate() = host.retryUpdate()
}
