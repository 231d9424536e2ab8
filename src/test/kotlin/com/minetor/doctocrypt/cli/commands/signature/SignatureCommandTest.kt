/*
 * Tests the jws-verify and jwk-signature-verify commands with a brainpoolP256r1 and a P-256 key
 * pair, each with its own certificate. jws builds compact tokens by hand: a header holding only
 * alg and x5c, the payload, and an ECDSA signature turned from DER into 64 raw bytes. sign
 * produces that DER signature, which jwk-signature-verify takes directly in standard base64. The
 * tests vary key, algorithm, curve and payload, then check exit code and output.
 */
package com.minetor.doctocrypt.cli.commands.signature

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.runCli
import com.nimbusds.jose.crypto.impl.ECDSA
import java.security.KeyPair
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignatureCommandTest {
    private val brainpool = TestKeys.keyPair("brainpoolP256r1")
    private val brainpoolCert = TestKeys.certificate(brainpool, "bp")
    private val nist = TestKeys.keyPair("secp256r1")
    private val nistCert = TestKeys.certificate(nist, "p256")

    /**
     * Standard base64 with padding, used both inside x5c and for the --tokenKey and
     * --rawSignerCertificate options.
     */
    private fun der(certificate: X509Certificate) = Base64.getEncoder().encodeToString(certificate.encoded)

    /**
     * The provider is looked up by the name "BC", so it must already be registered. The result is
     * a DER-encoded ECDSA signature.
     */
    private fun sign(keyPair: KeyPair, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA", "BC").apply { initSign(keyPair.private); update(data) }.sign()

    /** A compact JWS over [payload], with the certificate in x5c. */
    private fun jws(alg: String, keyPair: KeyPair, certificate: X509Certificate, payload: String): String {
        // Compact JWS segments are base64url without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = ObjectMapper().writeValueAsString(mapOf("alg" to alg, "x5c" to listOf(der(certificate))))
        val input = encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(payload.toByteArray())
        // Turns the DER signature into R and S of 32 bytes each; 64 fits both curves because both
        // are 256-bit.
        val signature = ECDSA.transcodeSignatureToConcat(sign(keyPair, input.toByteArray()), 64)
        return input + "." + encoder.encodeToString(signature)
    }

    @Test
    fun `jws-verify accepts BP256R1 and ES256 tokens by given or embedded key`() {
        listOf(Triple("BP256R1", brainpool, brainpoolCert), Triple("ES256", nist, nistCert)).forEach { (alg, key, cert) ->
            val token = jws(alg, key, cert, """{"alg":"$alg"}""")
            // Each token is checked once with the certificate given explicitly and once with the
            // key taken from x5c.
            listOf(arrayOf("--tokenKey", der(cert)), arrayOf("--allowEmbeddedKey")).forEach { keyOption ->
                val result = runCli("jws-verify", "--payload", token, *keyOption)

                assertEquals(0, result.exitCode, result.err)
                assertEquals("""{"alg":"$alg"}""", result.out)
            }
        }
    }

    @Test
    fun `jws-verify fails a changed payload and a token signed by another key than the given one`() {
        val token = jws("BP256R1", brainpool, brainpoolCert, "original").split(".")
        // The payload is swapped while the original header and signature are kept, so the
        // signature no longer matches.
        val changed = listOf(token[0], Base64.getUrlEncoder().withoutPadding().encodeToString("changed".toByteArray()), token[2])
        val stranger = TestKeys.keyPair("secp256r1")
        // Signed by a stranger whose certificate is in x5c; with --tokenKey naming nistCert, the
        // test expects failure even though embedded keys are allowed.
        val foreign = jws("ES256", stranger, TestKeys.certificate(stranger, "stranger"), "forged")

        listOf(
            arrayOf("--payload", changed.joinToString("."), "--tokenKey", der(brainpoolCert)),
            arrayOf("--payload", foreign, "--tokenKey", der(nistCert), "--allowEmbeddedKey"),
        ).forEach { args ->
            val result = runCli("jws-verify", *args)

            // This failure message is expected on stdout, whereas the refusals in the next test
            // are checked on stderr.
            assertEquals(1, result.exitCode, result.out)
            assertEquals("JWS verification failed", result.out)
        }
    }

    @Test
    fun `jws-verify refuses a disallowed algorithm, a missing key and a BP256R1 header on a P-256 key`() {
        // In order: ES256 is not among the allowed BP256R1, no key option is given, and a BP256R1
        // header is paired with a P-256 key.
        listOf(
            arrayOf("--payload", jws("ES256", nist, nistCert, "x"), "--tokenKey", der(nistCert), "--algorithms", "BP256R1")
                to "is not allowed",
            arrayOf("--payload", jws("ES256", nist, nistCert, "x")) to "No verification key available",
            arrayOf("--payload", jws("BP256R1", nist, nistCert, "x"), "--tokenKey", der(nistCert)) to "wrong curve",
        ).forEach { (args, message) ->
            val result = runCli("jws-verify", *args)

            assertEquals(1, result.exitCode)
            assertTrue(result.err.contains(message), result.err)
        }
    }

    @Test
    fun `jwk-signature-verify tells a valid from an invalid brainpool signature`() {
        val payload = "signed data".toByteArray()
        // Unlike the JWS path, this signature stays in DER form and is standard base64-encoded.
        val signature = Base64.getEncoder().encodeToString(sign(brainpool, payload))
        fun verify(data: ByteArray) = runCli(
            "jwk-signature-verify", "--payload", Base64.getEncoder().encodeToString(data), "--signatureValue", signature,
            "--rawSignerCertificate", der(brainpoolCert), "--metadata", "-f", "json",
        )

        val valid = verify(payload)
        // A mismatch still exits with 0 and is reported only through isValid.
        val invalid = verify("other data".toByteArray())

        assertEquals(0, valid.exitCode, valid.err)
        val result = ObjectMapper().readTree(valid.out)
        assertEquals(true, result["isValid"].asBoolean())
        assertEquals(payload.size, result["payloadSize"].asInt())
        // signatureSize is the DER length, which varies between signatures, so it is compared with
        // the decoded signature rather than a fixed number.
        assertEquals(Base64.getDecoder().decode(signature).size, result["signatureSize"].asInt())
        assertEquals(0, invalid.exitCode, invalid.err)
        assertEquals(false, ObjectMapper().readTree(invalid.out)["isValid"].asBoolean())
    }

    @Test
    fun `jwk-signature-verify refuses a P-384 certificate`() {
        // A P-384 key; the command is expected to refuse it with an error naming 384 bits.
        val p384 = TestKeys.keyPair("secp384r1")
        val payload = "signed data".toByteArray()

        val result = runCli(
            "jwk-signature-verify", "--payload", Base64.getEncoder().encodeToString(payload),
            "--signatureValue", Base64.getEncoder().encodeToString(sign(p384, payload)),
            "--rawSignerCertificate", der(TestKeys.certificate(p384, "p384")),
        )

        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("384 bits"), result.err)
    }
}
