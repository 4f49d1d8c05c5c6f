/*
 * Holds the webapp base URL read from the assets file, along with its host, which is null when the
 * URL has none, and whether it uses https. load() strips trailing slashes and fails with a
 * NullPointerException if webapp_url is missing.
 */
package no.evvilin.pos

import android.content.Context
import android.net.Uri
import java.util.Properties

/**
 * Reads the webapp URL from assets/sb-config.properties.
 */
class ShellConfig(val webappUrl: String) {

    val webappHost: String? = Uri.parse(webappUrl).host

    val isSecure: Boolean = webappUrl.startsWith("https://")

    /**
     * Joins the base and the path directly, so the path needs its own leading slash: "/x" gives
     * base + "/x".
     */
    fun url(path: String): String = webappUrl.trimEnd('/') + path

    companion object {
        fun load(context: Context): ShellConfig {
            val props = Properties()
            context.assets.open("sb-config.properties").use { props.load(it) }
            return ShellConfig(props.getProperty("webapp_url")!!.trimEnd('/'))
        }
    }
}
