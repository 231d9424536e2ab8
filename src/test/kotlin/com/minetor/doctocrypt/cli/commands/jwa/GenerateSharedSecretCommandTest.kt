/*
 * Checks the ECDH secret from jwa generate-shared-secret against one Bouncy Castle computes
 * directly, with keys given as PEM and as JWKs from jwk load-keypair. It also checks that each
 * side's key must be given exactly once.
 */
package com.minetor.doctocrypt.cli.commands.jwa

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.runCli
import java.util.Base64
import javax.crypto.KeyAgreement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GenerateSharedSecretCommandTest {
    private val alice = TestKeys.keyPair("brainpoolP256r1")
    private val bob = TestKeys.keyPair("brainpoolP256r1")

    /** The public and private JWK of a key pair, as `jwk load-keypair -f json` gives them. */
    private fun jwks(keyPair: java.security.KeyPair): Pair<String, String> {
        // The certificate only carries the public key into the command; its name "k" plays no
        // part.
        val result = runCli(
            "jwk", "load-keypair", "-f", "json",
            "--certificate-content", TestKeys.pem(TestKeys.certificate(keyPair, "k")),
            "--private-key-content", TestKeys.pem(keyPair.private),
        )
        val pair = ObjectMapper().readTree(result.out)["keyPair"]
        return pair["publicKey"].toString() to pair["privateKey"].toString()
    }

    @Test
    fun `both sides derive the same secret from PEM and from JWK`() {
        // ECDH gives the same secret from either side's private key with the other side's public
        // key. That is why the JWK run, using bob's private key and alice's public key, must match
        // this value.
        val expected = KeyAgreement.getInstance("ECDH", "BC").apply {
            init(alice.private)
            doPhase(bob.public, true)
        }.generateSecret()

        val fromPem = runCli(
            "jwa", "generate-shared-secret", "-pub", TestKeys.pem(bob.public), "-priv", TestKeys.pem(alice.private),
        )
        val fromJwk = runCli(
            "jwa", "generate-shared-secret", "-f", "base64",
            "-pub-jwk", jwks(alice).first, "-priv-jwk", jwks(bob).second,
        )

        assertEquals(0, fromPem.exitCode, fromPem.err)
        // Without -f the secret is printed as lowercase hex, two digits per byte.
        assertEquals(expected.joinToString("") { "%02x".format(it) }, fromPem.out.trim())
        assertEquals(0, fromJwk.exitCode, fromJwk.err)
        assertEquals(Base64.getEncoder().encodeToString(expected), fromJwk.out.trim())
    }

    @Test
    fun `exactly one key of each side is required`() {
        val noPrivate = runCli("jwa", "generate-shared-secret", "-pub", TestKeys.pem(bob.public))
        // -pub64 takes the base64 of the X.509-encoded public key, so together with -pub the
        // public key is given twice.
        val twoPublic = runCli(
            "jwa", "generate-shared-secret", "-pub", TestKeys.pem(bob.public),
            "-pub64", Base64.getEncoder().encodeToString(bob.public.encoded), "-priv", TestKeys.pem(alice.private),
        )

        assertEquals(1, noPrivate.exitCode)
        assertTrue(noPrivate.err.contains("One of --private-key"), noPrivate.err)
        assertEquals(1, twoPublic.exitCode)
        assertTrue(twoPublic.err.contains("Only one of --public-key"), twoPublic.err)
    }
}
