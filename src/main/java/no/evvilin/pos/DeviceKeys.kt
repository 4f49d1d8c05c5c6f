/*
 * Keeps one P-256 key pair for the app: the first construction generates it and stores both halves
 * Base64-encoded in the "device-keys" preferences, and later constructions rebuild it from there.
 * publicKeyJwk exports the public half and signChallenge signs text with the private half, both
 * Base64url without padding, so a holder of the JWK can check a signature.
 */
package no.evvilin.pos

import android.content.Context
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/** The device's EC P-256 key, made once and kept in the app's private preferences. */
class DeviceKeys(context: Context) {
    private val keyPair: KeyPair

    init {
        val preferences = context.getSharedPreferences("device-keys", Context.MODE_PRIVATE)
        val public = preferences.getString("public", null)
        val private = preferences.getString("private", null)
        // The stored pair is reused only when both halves are present; otherwise a new pair
        // replaces both.
        keyPair = if (public != null && private != null) {
            val factory = KeyFactory.getInstance("EC")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(public))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(private))),
            )
        } else {
            val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            generator.generateKeyPair().also {
                preferences.edit()
                    .putString("public", Base64.getEncoder().encodeToString(it.public.encoded))
                    .putString("private", Base64.getEncoder().encodeToString(it.private.encoded))
                    .commit()
            }
        }
    }

    fun publicKeyJwk(): JSONObject {
        // E.g. a 33-byte value with a leading sign byte becomes 32 zeros plus 33 bytes, and
        // keeping the last 32 drops the sign byte; a 31-byte value gets one leading zero.
        val point = (keyPair.public as ECPublicKey).w
        // Coordinates as 32 bytes: BigInteger gives a sign byte or drops leading zeros.
        val (x, y) = listOf(point.affineX, point.affineY).map { ByteArray(32).plus(it.toByteArray()).takeLast(32).toByteArray() }
        return JSONObject().put("kty", "EC").put("crv", "P-256").put("x", base64Url(x)).put("y", base64Url(y))
    }

    fun signChallenge(challenge: String): String =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(challenge.toByteArray(Charsets.UTF_8))
            // sign() gives the JCA's DER-encoded ECDSA signature.
            base64Url(sign())
        }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
