/*
 * Runs the jwk subcommands through runCli and checks the crv name and the decoded byte length of
 * the coordinates in the JWKs they print. It covers generated keys, keys loaded from certificate
 * and key files, and a missing file.
 */
package com.minetor.doctocrypt.cli.commands.jwk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.runCli
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Base64
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECParameterSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JWKCommandTest {
    /**
     * The byte length of a JWK member after base64url decoding.
     */
    private fun length(key: JsonNode, name: String) = Base64.getUrlDecoder().decode(key[name].asText()).size

    @Test
    fun `generate-private-key gives every curve its name and full-length coordinates`() {
        // Each curve maps to its field size in bytes; P-521 needs 66, since 521 bits round up to
        // 66 bytes.
        mapOf("BP-256" to 32, "BP-384" to 48, "BP-512" to 64, "P-256" to 32, "P-384" to 48, "P-521" to 66)
            .forEach { (curve, bytes) ->
                val result = runCli("jwk", "generate-private-key", "-c", curve, "-f", "json")

                assertEquals(0, result.exitCode, result.err)
                val key = ObjectMapper().readTree(result.out)["privateKey"]
                assertEquals(curve, key["crv"].asText())
                // x, y and d must all have the full length, so a value that begins with a zero
                // byte has to keep that byte.
                listOf("x", "y", "d").forEach { assertEquals(bytes, length(key, it), "$curve $it") }
            }
    }

    @Test
    fun `generate-private-key refuses an unknown format`() {
        val result = runCli("jwk", "generate-private-key", "-f", "xml")

        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("Unsupported format: xml"), result.err)
    }

    @Test
    fun `load-keypair and load-public-key name the certificate's curve`(@TempDir dir: Path) {
        // A P-256 key whose certificate spells out the curve's parameters instead of naming it
        val explicit = ECNamedCurveTable.getParameterSpec("secp256r1").let { ECParameterSpec(it.curve, it.g, it.n, it.h) }
        // Each entry maps a generation curve to the expected crv and coordinate length. "explicit"
        // uses the secp256r1 parameters with no name attached, so the command must still recognize
        // them as P-256.
        mapOf(
            "secp256r1" to ("P-256" to 32),
            "brainpoolP384r1" to ("BP-384" to 48),
            "explicit" to ("P-256" to 32),
        ).forEach { (curve, expected) ->
            val keyPair = if (curve == "explicit") {
                KeyPairGenerator.getInstance("EC", "BC").apply { initialize(explicit) }.generateKeyPair()
            } else {
                TestKeys.keyPair(curve)
            }
            // The certificate and key go to PEM files named after the entry, which -cert and -key
            // then read back.
            val cert = dir.resolve("$curve.crt").also { Files.writeString(it, TestKeys.pem(TestKeys.certificate(keyPair, curve))) }
            val key = dir.resolve("$curve.key").also { Files.writeString(it, TestKeys.pem(keyPair.private)) }

            val pair = runCli("jwk", "load-keypair", "-cert", cert.toString(), "-key", key.toString(), "-f", "json")
            val public = runCli("jwk", "load-public-key", "-cert", cert.toString(), "-f", "json")

            assertEquals(0, pair.exitCode, pair.err)
            assertEquals(0, public.exitCode, public.err)
            val keys = ObjectMapper().readTree(pair.out)["keyPair"]
            // The public and private JWK of the pair and the lone public JWK must all agree.
            listOf(keys["publicKey"], keys["privateKey"], ObjectMapper().readTree(public.out)["publicKey"]).forEach {
                assertEquals(expected.first, it["crv"].asText())
                assertEquals(expected.second, length(it, "x"))
                assertEquals(expected.second, length(it, "y"))
            }
        }
    }

    @Test
    fun `a missing certificate file is reported`(@TempDir dir: Path) {
        // This file is never created in the temporary directory.
        val result = runCli("jwk", "load-public-key", "-cert", dir.resolve("none.crt").toString())

        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("not found"), result.err)
    }
}
