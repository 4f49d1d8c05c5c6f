/*
 * Hosts the point-of-sale web app in a full-screen WebView and implements PosShellBridge.Host for
 * the page. Start-up loads the web app when a valid token is stored; otherwise a background thread
 * asks DeviceAuth whether the device is registered and then fetches a token or opens onboarding.
 * Answers reach the page as window CustomEvents, network loss swaps in a bundled offline page, and
 * updates run through WorkManager and AppUpdater.
 */
package no.evvilin.pos

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import no.evvilin.androidupdates.AppUpdateWorker
import no.evvilin.androidupdates.AppUpdater
import org.json.JSONObject

class MainActivity : Activity(), PosShellBridge.Host {
    private lateinit var config: ShellConfig
    private lateinit var session: DeviceSession
    private lateinit var auth: DeviceAuth
    private lateinit var webView: WebView
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * Single-threaded, so start and token requests run one at a time in order; their results
     * return to the UI thread through load and dispatch.
     */
    private val background = Executors.newSingleThreadExecutor()

    // The page shown, for bridge calls off the UI thread.
    @Volatile
    private var shownUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = ShellConfig.load(this)
        val keys = DeviceKeys(this)
        session = DeviceSession(this)
        auth = DeviceAuth(config, keys)
        webView = WebView(this)
        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        webView.addJavascriptInterface(PosShellBridge(keys, session, this), PosShellBridge.JS_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Links on the web app's host and the offline page stay in the WebView; any other
                // link goes to another app via ACTION_VIEW.
                if (request.url.host == config.webappHost || request.url.toString() == OFFLINE_URL) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                // Keeps shownUrl on each page the WebView records in history, not just URLs passed
                // to load.
                shownUrl = url
            }
        }
        setContentView(webView)
        networkMonitor = NetworkMonitor(this) { state ->
            dispatch(JSONObject().put("type", "networkState").put("state", state.name))
            // Only a loss of usability loads the offline page; a return of the network just
            // dispatches the event.
            if (!state.isUsable) load(OFFLINE_URL)
        }
        if (!openPaymentsAppReturn(intent)) start()
        networkMonitor.start()
        val updates = PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS).build()
        // KEEP leaves an already scheduled app-update job alone, so recreating the Activity does
        // not restart its six-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("app-update", ExistingPeriodicWorkPolicy.KEEP, updates)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This PackageInstaller status carries the system's confirmation screen in EXTRA_INTENT,
        // which must be started for the user to approve the install; any other intent may be a
        // payments-app return.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            startActivity(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
        } else {
            openPaymentsAppReturn(intent)
        }
    }

    override fun onDestroy() {
        networkMonitor.stop()
        background.shutdown()
        super.onDestroy()
    }

    private fun start() {
        if (session.validAccessToken() != null) return load(config.webappUrl)
        background.execute {
            val url =
                try {
                    // No registration status means not boarded, so onboarding opens; any
                    // DeviceAuthException also ends there.
                    if (auth.registrationStatus() == null) {
                        config.url(ONBOARDING_PATH)
                    } else {
                        session.storeAccessToken(auth.authenticateDevice())
                        config.webappUrl
                    }
                } catch (_: DeviceAuthException) {
                    config.url(ONBOARDING_PATH)
                }
            load(url)
        }
    }

    private fun openPaymentsAppReturn(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        val hosts = setOf(PosShellBridge.PAYMENTS_APP_RETURN_HOST, PosShellBridge.PAYMENTS_APP_BOARDING_RETURN_HOST)
        if (link.scheme != "snowbeepos" || link.host !in hosts) return false
        // Keeps the shown page and swaps in the link's query; e.g. page /home?a=1 and link query
        // response=ok load /home?response=ok, and with no page yet the web app root is used.
        load(Uri.parse(shownUrl ?: config.webappUrl).buildUpon().encodedQuery(link.encodedQuery).build().toString())
        return true
    }

    private fun load(url: String) = runOnUiThread {
        shownUrl = url
        webView.loadUrl(url)
    }

    private fun dispatch(detail: JSONObject) = runOnUiThread {
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(\"${PosShellBridge.JS_NAME}\", {detail: $detail}))",
            null,
        )
    }

    override fun ensureValidAccessToken(requestId: String) = background.execute {
        val detail = JSONObject().put("type", "accessToken").put("requestId", requestId)
        try {
            val token = session.validAccessToken() ?: auth.authenticateDevice().also(session::storeAccessToken)
            detail.put("accessToken", token)
        } catch (exception: DeviceAuthException) {
            detail.put("error", exception.message)
            // Transient failures keep the stored token for a later try; others drop it and reopen
            // onboarding. The page gets the error either way.
            if (!exception.isTransient) {
                session.forgetAccessToken()
                load(config.url(ONBOARDING_PATH))
            }
        }
        dispatch(detail)
    }

    override fun logOut() {
        session.forgetAccessToken()
        start()
    }

    override fun currentNetworkState(): String = networkMonitor.state.name

    override fun reloadFromOfflineView() = load(config.webappUrl)

    override fun currentUpdateState(): String {
        val page = Uri.parse(shownUrl.orEmpty())
        // canInstall also depends on whether isSafeAppUpdatePath accepts the shown page's path and
        // query names.
        return AppUpdater.get(this).state.json(isSafeAppUpdatePath(page.path.orEmpty(), page.queryParameterNames))
    }

    override fun installUpdate() {
        // Rechecks the same state the page sees, so an install asked for from an unsafe page or
        // before staging does nothing.
        if (JSONObject(currentUpdateState()).getBoolean("canInstall")) AppUpdater.get(this).install()
    }

    override fun retryUpdate() {
        val retry = OneTimeWorkRequestBuilder<AppUpdateWorker>().setInputData(workDataOf("force" to true)).build()
        WorkManager.getInstance(this).enqueue(retry)
    }

    private companion object {
        const val OFFLINE_URL = "file:///android_asset/offline.html"
        const val ONBOARDING_PATH = "/device_onboarding"
    }
}
