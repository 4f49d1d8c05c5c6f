/*
 * Stores the access token in the "device-session" preferences and passes every store or removal on
 * to CrashReporting's identity; validAccessToken reads exp from the token's payload.
 */
package no.evvilin.pos

import android.content.Context
import java.util.Base64
import no.evvilin.crashreporting.CrashReporting
import org.json.JSONObject

class DeviceSession(context: Context) {
    private val preferences = context.getSharedPreferences("device-session", Context.MODE_PRIVATE)

    fun storeAccessToken(accessToken: String) {
        preferences.edit().putString("accessToken", accessToken).commit()
        CrashReporting.updateIdentity(accessToken)
    }

    fun forgetAccessToken() {
        preferences.edit().remove("accessToken").commit()
        CrashReporting.updateIdentity(null)
    }

    /** The stored JWT while its "exp" claim is more than 60 s ahead. */
    fun validAccessToken(): String? =
        preferences.getString("accessToken", null)?.takeIf { token ->
            val expiry = runCatching {
                // A token with no middle part, bad Base64 or no usable exp gets 0 and counts as
                // expired; e.g. at 1000 s, exp 1061 passes and 1060 fails.
                val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8)
                JSONObject(payload).getLong("exp")
            }.getOrDefault(0L)
            expiry > System.currentTimeMillis() / 1000 + 60
        }
}
