// Stand-in for the shop's backend: boards devices, issues HS256 access tokens for signed challenges,
// serves the release folder (update manifest, APK). In-process, or main(PORT, RELEASE_FOLDER).
package no.evvilin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class BackendStandIn(port: Int, private val releaseFolder: File) {
    private val random = SecureRandom()
    private val tokenKey = ByteArray(32).also(random::nextBytes)
    private val tenant = UUID.randomUUID().toString()
    // JWK "x.y" to registration id, and to the key's last challenge.
    private val boarded = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    fun start() = apply {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            val file = File(releaseFolder, File(path).name)
            return if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404)
        }
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val jwk = request.getJSONObject("publicKey")
        val key = jwk.getString("x") + "." + jwk.getString("y")
        val registration = boarded[key]
        val answer = JSONObject()
        when (path.removePrefix("/api/generic_public_request/public")) {
            "/device_registration_status" -> registration?.let { answer.put("deviceRegistrationStatus", "boarded") }
            "/device_tokens" -> {
                if (registration == null) return reply(exchange, 404, """{"errorCode":"DEVICE_NOT_BOARDED"}""".toByteArray())
                val challenge = base64Url(ByteArray(32).also(random::nextBytes))
                challenges[key] = challenge
                answer.put("deviceTokenChallenge", challenge)
            }
            "/device_token_verifications" -> {
                val challenge = challenges.remove(key)
                if (registration == null || challenge == null || !verifies(jwk, challenge, request.getString("deviceTokenProof"))) {
                    return reply(exchange, 401, "{}".toByteArray())
                }
                answer.put("accessToken", accessToken(key, registration))
            }
            "/device_onboarding" -> {
                val boardedAs = boarded.getOrPut(key) { UUID.randomUUID().toString() }
                answer.put("accessToken", accessToken(key, boardedAs))
            }
            else -> return reply(exchange, 404)
        }
        reply(exchange, 200, answer.toString().toByteArray())
    }

    private fun verifies(jwk: JSONObject, challenge: String, proof: String): Boolean = runCatching {
        // A P-256 key's X.509 encoding: a fixed header, then the uncompressed point 04 || x || y.
        val encoded = HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200") +
            byteArrayOf(4) + Base64.getUrlDecoder().decode(jwk.getString("x")) + Base64.getUrlDecoder().decode(jwk.getString("y"))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)))
            update(challenge.toByteArray(Charsets.UTF_8))
            verify(Base64.getUrlDecoder().decode(proof))
        }
    }.getOrDefault(false)

    private fun accessToken(key: String, registration: String): String {
        val claims = JSONObject()
            .put("sub", UUID.nameUUIDFromBytes(key.toByteArray()).toString())
            .put("sb_tenant", tenant)
            .put("sb_device_registration_id", registration)
            .put("exp", System.currentTimeMillis() / 1000 + 3600)
        val unsigned = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }
        return unsigned + "." + base64Url(mac.doFinal(unsigned.toByteArray()))
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray = ByteArray(0)) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
        exchange.close()
    }
}

fun main(args: Array<String>) {
    BackendStandIn(args[0].toInt(), File(args[1])).start()
}
