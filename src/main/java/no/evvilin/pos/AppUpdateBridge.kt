/*
 * Two helpers for app update handling: one accepts or rejects a path based on its query parameter
 * names, and the other renders an update state as a JSON string.
 */
package no.evvilin.pos

import no.evvilin.androidupdates.AppUpdateState
import org.json.JSONObject

/**
 * A path passes only if none of the listed query names appear and, once trailing slashes are
 * trimmed, it is empty (so "/" passes), /device_onboarding, or a page like
 * /nb/t/shop/retail_home/cash_registers/7/.
 */
internal fun isSafeAppUpdatePath(path: String, queryNames: Set<String>): Boolean =
    queryNames.none {
        it in setOf(
            "response",
            "payload",
            "error",
            "result",
            "securityTrailer",
            "errorCode",
            "quickPayPaymentId",
            "quickPayLineId",
        )
    } &&
        (
            path.trimEnd('/').takeIf { it.isNotEmpty() } in
                listOf("/device_onboarding", null) ||
                path.trimEnd('/').matches(Regex("")) ||
                path.trimEnd('/').matches(Regex("/[a-z]{2}/t/[^/]+/retail_home/cash_registers/[^/]+"))
        )

/**
 * canInstall is true only if the caller allows it and state is "ready". With no update, the
 * version fields are null and totalBytes is 0.
 */
internal fun AppUpdateState.json(canInstall: Boolean): String =
    JSONObject()
        .put("state", state)
        .put("installedVersion", "")
        .put("versionName", update?.versionName ?: JSONObject.NULL)
        .put("versionCode", update?.versionCode ?: JSONObject.NULL)
        .put("required", update?.required == true)
        .put("downloadedBytes", downloadedBytes)
        .put("totalBytes", update?.sizeBytes ?: 0L)
        .put("error", error ?: JSONObject.NULL)
        .put("canInstall", canInstall && state == "ready")
        .toString()
