/*
 * Detects a not-boarded rejection: a 404 whose JSON errorCode is DEVICE_NOT_BOARDED. Blank or
 * malformed bodies give false.
 */
package no.evvilin.pos

import org.json.JSONException
import org.json.JSONObject

internal fun Int.isNotBoardedResponse(body: String?): Boolean =
    this == 404 &&
        !body.isNullOrBlank() &&
        try {
            JSONObject(body).optString("errorCode") == "DEVICE_NOT_BOARDED"
        } catch (_: JSONException) {
            false
        }
