/*
 * Starts the local backend on a temporary release folder, launches the shell, waits for its first
 * loaded URL and prints it with the bridge's shell info and network state.
 */
package no.evvilin.pos

import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README): Android's part, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class PosShellStart {
    @Test
    fun start() {
        startHost(Files.createTempDirectory("release").toFile())
        val webView = launchShell().get().webView
        until { shadowOf(webView).lastLoadedUrl != null }
        println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        println("getShellInfo: " + webView.bridge.getShellInfo())
        println("getNetworkState: " + webView.bridge.getNetworkState())
    }
}
