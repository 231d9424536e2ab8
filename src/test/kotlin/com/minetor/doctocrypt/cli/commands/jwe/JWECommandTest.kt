/*
 * Runs jwe-encrypt and jwe-decrypt through runCli and checks their tokens against the Nimbus
 * library and against a hand-made AES-GCM decryption. A random 32-byte key, base64url-encoded
 * without padding, serves the A256KW and dir cases. EC public JWKs from jwk generate-private-key
 * serve the ECDH-ES cases.
 */
package com.minetor.doctocrypt.cli.commands.jwe

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.minetor.doctocrypt.operations.keystore.JWA
import com.minetor.doctocrypt.parsers.JWKKeyParser
import com.minetor.doctocrypt.runCli
import com.minetor.doctocrypt.utils.ConcatKdf
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.jwk.ECKey
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JWECommandTest {
    private val mapper = ObjectMapper()
    private val keyBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * 32 bytes give 43 base64url characters without padding.
     */
    private val rawKey = Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes)

    /**
     * Only the part before the first dot is decoded, which is the protected header of a compact
     * token.
     */
    private fun header(token: String): JsonNode =
        mapper.readTree(Base64.getUrlDecoder().decode(token.substringBefore(".")))

    /** A new private JWK of the curve, as `jwk generate-private-key` gives it. */
    private fun privateJwk(curve: String): ObjectNode =
        mapper.readTree(runCli("jwk", "generate-private-key", "-c", curve, "-f", "json").out)["privateKey"] as ObjectNode

    @Test
    fun `A256KW token carries key id and header fields and opens with the same key`() {
        val encrypted = runCli(
            "jwe-encrypt", "--rawTokenKey", rawKey, "--payload", "hello \"world\"",
            "--keyId", "k1", "--headerFields", """{"cty":"text/plain","exp":17}""", "--metadata", "-f", "json",
        )
        assertEquals(0, encrypted.exitCode, encrypted.err)
        val metadata = mapper.readTree(encrypted.out)
        assertEquals("A256KW", metadata["algorithm"].asText())
        assertEquals("A256GCM", metadata["encryptionMethod"].asText())
        assertEquals("k1", metadata["keyId"].asText())
        // The --headerFields entries, including a numeric exp, must land in the protected header
        // next to kid. --metadata -f json wraps the token together with its algorithm, encryption
        // method and key id.
        val token = metadata["jweToken"].asText()
        val header = header(token)
        assertEquals("k1", header["kid"].asText())
        assertEquals("text/plain", header["cty"].asText())
        assertEquals(17, header["exp"].asInt())

        // Decrypting with --metadata must report the same algorithm, encryption method and key id.
        val decrypted = runCli("jwe-decrypt", "--rawTokenKey", rawKey, "--payload", token, "--metadata", "-f", "json")

        assertEquals(0, decrypted.exitCode, decrypted.err)
        val result = mapper.readTree(decrypted.out)
        assertEquals("hello \"world\"", result["decryptedPayload"].asText())
        assertEquals("A256KW", result["algorithm"].asText())
        assertEquals("A256GCM", result["encryptionMethod"].asText())
        assertEquals("k1", result["keyId"].asText())
    }

    @Test
    fun `a dir token made elsewhere opens`() {
        // A dir token built by Nimbus with the same raw key bytes.
        val token = JWEObject(JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A256GCM), Payload("direct"))
            .apply { encrypt(DirectEncrypter(keyBytes)) }.serialize()

        val result = runCli("jwe-decrypt", "--rawTokenKey", rawKey, "--payload", token)

        assertEquals(0, result.exitCode, result.err)
        // Without --metadata only the payload is printed, with no trailing newline.
        assertEquals("direct", result.out)
    }

    @Test
    fun `a wrong key or another alg or enc is refused`() {
        val token = runCli("jwe-encrypt", "--rawTokenKey", rawKey, "--payload", "x").out
        // A different 32-byte key, encoded with padding.
        val otherKey = Base64.getUrlEncoder().encodeToString(ByteArray(32))
        // A dir token under A128GCM with a 16-byte key, which must be refused for its encryption
        // method.
        val a128gcm = JWEObject(JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128GCM), Payload("x"))
            .apply { encrypt(DirectEncrypter(ByteArray(16))) }.serialize()
        // Replaces the real token's header with one naming A128KW and keeps everything from the
        // first dot onward, so the encrypted parts are unchanged.
        val a128kw = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"alg":"A128KW","enc":"A256GCM"}""".toByteArray()) + token.substring(token.indexOf('.'))

        listOf(
            Triple(otherKey, token, "Unable to decrypt"),
            Triple(rawKey, a128gcm, "Unsupported encryption method: A128GCM"),
            Triple(rawKey, a128kw, "Unsupported key management algorithm: A128KW"),
        ).forEach { (key, payload, message) ->
            val result = runCli("jwe-decrypt", "--rawTokenKey", key, "--payload", payload)

            assertEquals(1, result.exitCode)
            assertTrue(result.err.contains(message), result.err)
        }
    }

    @Test
    fun `ECDH-ES token opens with the recipient's P-256 key in another library`() {
        val recipient = privateJwk("P-256")
        // The public JWK is the private one with d removed.
        val public = recipient.deepCopy().apply { remove("d") }

        val result = runCli("jwe-encrypt", "--publicKey", public.toString(), "--payload", "for P-256")

        assertEquals(0, result.exitCode, result.err)
        val jwe = JWEObject.parse(result.out)
        // The token carries the recipient's kid, and Nimbus opens it with the recipient's private
        // key.
        assertEquals(recipient["kid"].asText(), jwe.header.keyID)
        jwe.decrypt(ECDHDecrypter(ECKey.parse(recipient.toString()).toECPrivateKey()))
        assertEquals("for P-256", jwe.payload.toString())
    }

    @Test
    fun `ECDH-ES epk coordinates keep their full length when they start with a zero byte`() {
        val public = privateJwk("P-256").apply { remove("d") }.toString()

        // About one token in 128 has such a coordinate; 3000 tokens all miss it once in 10^10 runs
        val coordinate = generateSequence { header(runCli("jwe-encrypt", "--publicKey", public, "--payload", "x").out)["epk"] }
            .take(3000)
            .flatMap { epk -> sequenceOf(epk["x"], epk["y"]).map { Base64.getUrlDecoder().decode(it.asText()) } }
            .first { it.size != 32 || it[0] == 0.toByte() }

        // first picks the earliest coordinate that is shorter than 32 bytes or starts with a zero
        // byte. A stripped coordinate would be shorter and fail here, while a kept one is 32 bytes
        // with a leading zero and passes. If 3000 tokens give neither, first throws and the test
        // fails.
        assertEquals(32, coordinate.size)
    }

    @Test
    fun `ECDH-ES token opens with the recipient's brainpool key`() {
        // These tokens are opened by hand in three steps: ECDH of the epk with the recipient's
        // key, ConcatKdf to a 256-bit A256GCM key, then AES-GCM.
        listOf("BP-256", "BP-384").forEach { curve ->
            val recipient = privateJwk(curve)
            val public = recipient.deepCopy().apply { remove("d") }

            val result = runCli("jwe-encrypt", "--publicKey", public.toString(), "--payload", "for $curve")

            assertEquals(0, result.exitCode, result.err)
            val parts = result.out.split(".")
            val epk = header(result.out)["epk"]
            assertEquals(curve, epk["crv"].asText())
            val parser = JWKKeyParser()
            // epk is the sender's ephemeral public key, taken from the header.
            val secret = JWA().generateSharedSecret(parser.parsePublicKey(epk.toString()), parser.parsePrivateKey(recipient.toString()))
            val cek = SecretKeySpec(ConcatKdf.deriveKey(secret, "A256GCM", 256), "AES")
            val decoder = Base64.getUrlDecoder()
            val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // In the compact form, parts[2] is the IV, parts[3] the ciphertext and parts[4]
                // the tag; the tag is 128 bits long.
                init(Cipher.DECRYPT_MODE, cek, GCMParameterSpec(128, decoder.decode(parts[2])))
                // The AAD is the ASCII text of the encoded header exactly as it appears in the
                // token.
                updateAAD(parts[0].toByteArray())
            }.doFinal(decoder.decode(parts[3]) + decoder.decode(parts[4]))
            assertEquals("for $curve", String(plain))
        }
    }

    @Test
    fun `exactly one key is required to encrypt`() {
        val public = privateJwk("P-256").apply { remove("d") }.toString()

        // Both calls must be refused: one gives no key, the other gives both kinds.
        val neither = runCli("jwe-encrypt", "--payload", "x")
        val both = runCli("jwe-encrypt", "--payload", "x", "--rawTokenKey", rawKey, "--publicKey", public)

        assertEquals(1, neither.exitCode)
        assertTrue(neither.err.contains("Either --rawTokenKey or --publicKey"), neither.err)
        assertEquals(1, both.exitCode)
        assertTrue(both.err.contains("Only one of --rawTokenKey or --publicKey"), both.err)
    }
}
