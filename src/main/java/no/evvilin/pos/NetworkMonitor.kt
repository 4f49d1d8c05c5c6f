/*
 * Tracks the device's default network and passes a NetworkState to onChanged, with ONLINE reported
 * at once and other states only after they last DEGRADED_STATE_DELAY_MS. start() reads the current
 * capabilities, records them as already reported, registers the callback on a main-looper handler
 * and calls onChanged once. System callbacks then feed update(), which cancels any pending delayed
 * report before acting, and report() drops repeats of the last reported value. stop() clears
 * pending reports and unregisters.
 */
package no.evvilin.pos

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

class NetworkMonitor(
    context: Context,
    private val onChanged: (NetworkState) -> Unit,
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val handler = Handler(Looper.getMainLooper())

    var state: NetworkState = NetworkState.OFFLINE
        private set

    /**
     * Last value given to onChanged; report() compares against it so repeated callbacks with an
     * unchanged state stay silent.
     */
    private var reportedState: NetworkState? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            update(stateOf(capabilities))
        }

        override fun onLost(network: Network) {
            update(NetworkState.OFFLINE)
        }

        override fun onUnavailable() {
            update(NetworkState.OFFLINE)
        }
    }

    fun start() {
        state = stateOf(
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        )
        reportedState = state
        // Callbacks are delivered on the handler, so they run on the main thread alongside the
        // delayed posts and need no locking.
        connectivityManager.registerDefaultNetworkCallback(callback, handler)
        // Called directly rather than through report(), so the initial state is always delivered,
        // even when it is not usable.
        onChanged(state)
    }

    fun stop() {
        // Drops a pending delayed report so onChanged is not called after stopping.
        handler.removeCallbacksAndMessages(null)
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Already unregistered.
        }
    }

    private fun update(newState: NetworkState) {
        state = newState
        // Cancelling first hides short drops: OFFLINE at 0 ms then ONLINE at 1000 ms removes the
        // OFFLINE post, and ONLINE equals reportedState, so nothing is reported.
        handler.removeCallbacksAndMessages(null)
        if (newState.isUsable) {
            report(newState)
        } else {
            // Unusable states are only reported once they have persisted for the delay.
            handler.postDelayed({ report(state) }, DEGRADED_STATE_DELAY_MS)
        }
    }

    private fun report(newState: NetworkState) {
        if (newState == reportedState) return

        reportedState = newState
        onChanged(newState)
    }

    private fun stateOf(capabilities: NetworkCapabilities?): NetworkState =
        when {
            capabilities == null -> NetworkState.OFFLINE
            // Checked before VALIDATED, so a network carrying both capabilities counts as
            // CAPTIVE_PORTAL.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) ->
                NetworkState.CAPTIVE_PORTAL

            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                NetworkState.ONLINE

            else -> NetworkState.NO_INTERNET
        }

    companion object {
        private const val DEGRADED_STATE_DELAY_MS = 2500L
    }
}
