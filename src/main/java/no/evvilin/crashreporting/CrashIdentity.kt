/*
 * Builds crash-report identity tags from an access token's JSON payload: tenant_id and device_id,
 * plus device_registration_id if present, only when both required claims pass the UUID check.
 * Anything else, including a decoding or JSON error caught below, gives an empty map.
 */
package no.evvilin.crashreporting

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

internal fun crashIdentity(accessToken: String?): Map<String, String> =
    try {
        val payload =
            accessToken
                ?.split('.')
                ?.takeIf { it.size == 3 }
                ?.get(1)
        val claims = payload?.let {
            JSONObject(String(Base64.getUrlDecoder().decode(it), Charsets.UTF_8))
        }
        val tenantId = crashIdentityId(claims, "sb_tenant")
        val deviceId = crashIdentityId(claims, "sub")
        if (tenantId == null || deviceId == null) {
            emptyMap()
        } else {
            buildMap {
                put("tenant_id", tenantId)
                put("device_id", deviceId)
                crashIdentityId(claims, "sb_device_registration_id")?.let {
                    put("device_registration_id", it)
                }
            }
        }
    } catch (_: Exception) {
        emptyMap()
    }

/**
 * A value counts only if it is 36 characters and matches UUID's canonical form ignoring case, so
 * "shop" or a short form fails; a passing value is returned unchanged.
 */
private fun crashIdentityId(claims: JSONObject?, key: String): String? {
    return claims?.optString(key).takeIf { raw ->
        raw?.length == 36 &&
            runCatching { UUID.fromString(raw).toString() == raw.lowercase() }
                .getOrDefault(false)
    }
}
