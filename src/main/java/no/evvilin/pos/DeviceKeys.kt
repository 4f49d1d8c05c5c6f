package no.evvilin.pos

import android.content.Context
import java.math.BigInteger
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
    private val keyPair: KeyPair = loadOrCreate(context)

    fun publicKeyJwk(): JSONObject {
        val point = (keyPair.public as ECPublicKey).w
        return JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", coordinate(point.affineX))
            .put("y", coordinate(point.affineY))
    }

    fun signChallenge(challenge: String): String =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(challenge.toByteArray(Charsets.UTF_8))
            base64Url(sign())
        }

    private fun coordinate(value: BigInteger): String {
        val bytes = value.toByteArray().takeLast(32).toByteArray()
        return base64Url(ByteArray(32 - bytes.size) + bytes)
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun loadOrCreate(context: Context): KeyPair {
        val preferences = context.getSharedPreferences("device-keys", Context.MODE_PRIVATE)
        val private = preferences.getString("private", null)
        val public = preferences.getString("public", null)
        if (private != null && public != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(public))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(private))),
            )
        }
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        return generator.generateKeyPair().also {
            preferences.edit()
                .putString("private", Base64.getEncoder().encodeToString(it.private.encoded))
                .putString("public", Base64.getEncoder().encodeToString(it.public.encoded))
                .commit()
        }
    }
}
