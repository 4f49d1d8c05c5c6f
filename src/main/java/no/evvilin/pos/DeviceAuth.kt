/*
 * Authenticates this device with its key pair through JSON POST requests. authenticateDevice runs
 * a challenge-response exchange: it sends the public key, signs the returned challenge, and
 * exchanges the proof for an access token. registrationStatus asks for the status using the same
 * key. Every failure is thrown as DeviceAuthException, whose isTransient is false only when the
 * challenge step gets a not-boarded answer.
 */
package no.evvilin.pos

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class DeviceAuth(
    private val config: ShellConfig,
    private val keys: DeviceKeys,
) {
    /**
     * Returns null if the status is missing or empty. A not-boarded 404 here is still reported as
     * transient.
     */
    fun registrationStatus(): String? {
        val request = JSONObject().put("publicKey", keys.publicKeyJwk())
        return post(
            path = "/api/generic_public_request/public/device_registration_status",
            body = request,
            failureMessage = "Device registration status request failed",
            rejectionMeansUnregistered = false,
        ).optString("deviceRegistrationStatus").takeIf { it.isNotEmpty() }
    }

    fun authenticateDevice(): String {
        val publicKey = keys.publicKeyJwk()
        val challenge =
            post(
                path = "/api/generic_public_request/public/device_tokens",
                body = JSONObject().put("publicKey", publicKey),
                failureMessage = "Device token challenge request failed",
                rejectionMeansUnregistered = true,
            ).optString("deviceTokenChallenge").takeIf { it.isNotEmpty() }
                ?: throw DeviceAuthException("Device token challenge response had no challenge", true)
        // The verification must carry the same public key that fetched the challenge. A
        // not-boarded 404 at this step stays transient.
        return post(
            path = "/api/generic_public_request/public/device_token_verifications",
            body = JSONObject()
                .put("publicKey", publicKey)
                .put("deviceTokenProof", keys.signChallenge(challenge)),
            failureMessage = "Device token verification failed",
            rejectionMeansUnregistered = false,
        ).optString("accessToken").takeIf { it.isNotEmpty() }
            ?: throw DeviceAuthException("Device token verification response had no access token", true)
    }

    private fun post(
        path: String,
        body: JSONObject,
        failureMessage: String,
        rejectionMeansUnregistered: Boolean,
    ): JSONObject {
        // openConnection does not connect yet, so the timeouts and headers set here apply to the
        // request. A malformed URL also ends up in the IOException catch.
        val connection =
            try {
                (URL(config.url(path)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
            } catch (exception: IOException) {
                throw DeviceAuthException("$failureMessage: ${exception.message}", isTransient = true)
            }
        // DeviceAuthException is not an IOException, so the ones thrown below pass through
        // unchanged, and the connection is disconnected in every case.
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val response = connection.responseCode
            if (response !in 200..299) {
                val errorBody = connection.readErrorBody()
                // Example: a 404 with {"errorCode":"DEVICE_NOT_BOARDED"} on a call with
                // rejectionMeansUnregistered gives isTransient false. Any other status or body
                // stays transient.
                val rejected = rejectionMeansUnregistered &&
                    response.isNotBoardedResponse(errorBody)
                throw DeviceAuthException("$failureMessage ($response)", !rejected)
            }
            val responseBody =
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return try {
                JSONObject(responseBody)
            } catch (_: JSONException) {
                throw DeviceAuthException("$failureMessage: response was not JSON", isTransient = true)
            }
        } catch (exception: IOException) {
            throw DeviceAuthException("$failureMessage: ${exception.message}", isTransient = true)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Gives an empty string when there is no error stream and null when reading it fails. Either
     * one makes the not-boarded check false.
     */
    private fun HttpURLConnection.readErrorBody(): String? =
        try {
            errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } catch (_: IOException) {
            null
        }
}
