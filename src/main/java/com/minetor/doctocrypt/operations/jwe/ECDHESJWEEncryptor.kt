package com.minetor.doctocrypt.operations.jwe

import com.minetor.doctocrypt.dtos.jwe.JweHeaderFields
import com.minetor.doctocrypt.dtos.keys.PublicEncryptionJWK
import com.minetor.doctocrypt.operations.keys.JWKCoordinateEncoder
import com.minetor.doctocrypt.operations.keys.JWKCurveMapper
import com.minetor.doctocrypt.parsers.JWKKeyParser
import com.minetor.doctocrypt.utils.ConcatKdf
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security
import java.security.interfaces.ECPublicKey
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECNamedCurveSpec

/**
 * ECDH-ES JWE Encryptor.
 *
 * Uses ephemeral-static ECDH key agreement with Concat KDF (RFC 7518 Section 4.6)
 * for JWE encryption without key encryption key (direct key agreement).
 *
 * Created through the explicit initialize method.
 * Supports P-256/secp256r1, P-384/secp384r1, P-521/secp521r1 curves with optional Brainpool extensions.
 *
 * JWE Header: {"alg": "ECDH-ES", "enc": "A256GCM", "epk": {...}}
 * Structure: header.""(empty).IV.ciphertext.tag
 */
class ECDHESJWEEncryptor private constructor(
    private val recipientPublicKey: ECPublicKey,
    private val publicKeyKid: String?,
) : BaseJWEEncryptor() {

    /**
     * This init runs once, on first use of the companion, which is before any instance exists,
     * because the constructor is private.
     */
    companion object {
        init {
            // Ensure BouncyCastle is available
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        /**
         * Initialize ECDH-ES encryptor with recipient's public key.
         * Parses the JWK.
         *
         * @param publicKeyJwk The recipient's public key as a JWK string
         * @return Configured ECDHESJWEEncryptor instance
         */
        fun initialize(publicKeyJwk: String): ECDHESJWEEncryptor {
            val parser = JWKKeyParser()
            // A JWK that parses to a non-EC key fails here with ClassCastException.
            val publicKey = parser.parsePublicKey(publicKeyJwk) as ECPublicKey

            // Parse JWK to get kid for header
            val mapper = jacksonObjectMapper()
            // The JWK is read a second time only to get its optional kid.
            val jwk = mapper.readValue(publicKeyJwk, PublicEncryptionJWK::class.java)

            return ECDHESJWEEncryptor(publicKey, jwk.kid)
        }

    }

    // Per-encryption ephemeral keypair (generated fresh for each encryption)
    private lateinit var ephemeralPublicKey: ECPublicKey

    /**
     * Each call makes a new ephemeral key pair and overwrites ephemeralPublicKey, which
     * buildJWEHeader then reads. The two calls must run in pairs, one encryption at a time per
     * instance.
     */
    override fun generateCEK(): SecretKeySpec {
        // Generate ephemeral keypair on the same curve as recipient
        val ecParams = recipientPublicKey.params as ECNamedCurveSpec
        val keyPairGen = KeyPairGenerator.getInstance("EC", "BC")
        // The ephemeral key uses the recipient's named curve, because ECDH needs both keys on the
        // same curve.
        keyPairGen.initialize(ecParams, SecureRandom())
        val ephemeralKeyPair = keyPairGen.generateKeyPair()
        ephemeralPublicKey = ephemeralKeyPair.public as ECPublicKey

        // Perform ECDH key agreement
        val keyAgreement = KeyAgreement.getInstance("ECDH", "BC")
        keyAgreement.init(ephemeralKeyPair.private)
        keyAgreement.doPhase(recipientPublicKey, true)
        val sharedSecret = keyAgreement.generateSecret()

        // Derive CEK using Concat KDF
        val cekBytes = ConcatKdf.deriveKey(sharedSecret, "A256GCM", 256)
        return SecretKeySpec(cekBytes, "AES")
    }

    override fun wrapCEK(cek: SecretKeySpec): String {
        // ECDH-ES doesn't wrap the CEK - the derived key IS the CEK
        // The ciphertext field remains empty in ECDH-ES JWE structure
        return ""
    }

    override fun buildJWEHeader(keyId: String?, headerFields: String?): String {
        val epkJwk = buildEphemeralPublicKeyJwk(ephemeralPublicKey)

        val mapper = jacksonObjectMapper()
        // A null headerFields is treated as an empty JSON object, so kid, cty and exp are all
        // absent.
        val headerFieldsObj = mapper.readValue(headerFields ?: "{}", JweHeaderFields::class.java)

        // The kid precedence is the explicit keyId argument, then the kid from the recipient JWK,
        // then the kid in headerFields.
        val kid = keyId ?: publicKeyKid ?: headerFieldsObj.kid

        return buildString {
            append("{")
            append("\"alg\":\"ECDH-ES\",")
            append("\"enc\":\"A256GCM\"")
            // String values are written as escaped JSON strings
            kid?.let { append(",\"kid\":${mapper.writeValueAsString(it)}") }
            headerFieldsObj.cty?.let { append(",\"cty\":${mapper.writeValueAsString(it)}") }
            // exp is written unquoted, as a JSON number.
            headerFieldsObj.exp?.let { append(",\"exp\":$it") }
            append(",\"epk\":$epkJwk")
            append("}")
        }
    }

    override fun getAlgorithmName(): String {
        return "ECDH-ES"
    }

    /**
     * Build ephemeral public key JWK from a public key.
     */
    private fun buildEphemeralPublicKeyJwk(ephemeralKey: ECPublicKey): String {
        val point = ephemeralKey.w
        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, so a 32-byte P-256
        // coordinate starting at 0x80 or higher comes out as 33 bytes; JWKCoordinateEncoder drops it.
        val xBytes = point.affineX.toByteArray()
        val yBytes = point.affineY.toByteArray()

        val crvName = JWKCurveMapper.getCurveName(ephemeralKey)

        // Each coordinate is left-padded to the curve's full length, as RFC 7518 asks of x and y
        val coordinateBytes = JWKCurveMapper.getFieldSize(crvName)
        val xB64 = JWKCoordinateEncoder.encodeCoordinate(xBytes, coordinateBytes)
        val yB64 = JWKCoordinateEncoder.encodeCoordinate(yBytes, coordinateBytes)

        return buildString {
            append("{")
            append("\"kty\":\"EC\",")
            append("\"crv\":\"$crvName\",")
            append("\"x\":\"$xB64\",")
            append("\"y\":\"$yB64\"")
            append("}")
        }
    }
}
