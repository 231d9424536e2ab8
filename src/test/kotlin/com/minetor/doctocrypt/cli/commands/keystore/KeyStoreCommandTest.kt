/*
 * Builds a PKCS12 store in memory, then extracts it through keystore extract, once from a file and
 * once from base64. Each run checks the certificate and private key that come out. A wrong
 * password is tried on P12Reader directly.
 */
package com.minetor.doctocrypt.cli.commands.keystore

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.operations.keystore.P12Reader
import com.minetor.doctocrypt.parsers.PEMKeyParser
import com.minetor.doctocrypt.runCli
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.security.KeyStore
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KeyStoreCommandTest {
    private val keyPair = TestKeys.keyPair("brainpoolP256r1")
    private val certificate = TestKeys.certificate(keyPair, "client")
    /**
     * One key entry named "client", with its self-signed certificate as the whole chain; the store
     * and the key share the password "pw".
     */
    private val p12 = ByteArrayOutputStream().also {
        KeyStore.getInstance("pkcs12", BouncyCastleProvider()).apply {
            load(null, null)
            setKeyEntry("client", keyPair.private, "pw".toCharArray(), arrayOf(certificate))
        }.store(it, "pw".toCharArray())
    }.toByteArray()

    private fun assertExtracted(output: String) {
        val json = ObjectMapper().readTree(output)
        // The certificate must match TestKeys' PEM text exactly. The key is compared by its
        // encoded bytes after PEMKeyParser reads it back, so its PEM layout may differ.
        assertEquals(TestKeys.pem(certificate), json["certificate"].asText())
        assertArrayEquals(keyPair.private.encoded, PEMKeyParser.parsePrivateKey(json["privateKey"].asText()).encoded)
    }

    @Test
    fun `from-file gives the certificate and key put in`(@TempDir dir: Path) {
        val file = dir.resolve("client.p12").also { Files.write(it, p12) }

        val result = runCli("keystore", "extract", "from-file", "--filePath", file.toString(), "--password", "pw")

        assertEquals(0, result.exitCode, result.err)
        assertExtracted(result.out)
    }

    @Test
    fun `from-base64 gives the certificate and key put in`() {
        val result = runCli(
            "keystore", "extract", "from-base64", "--base64", Base64.getEncoder().encodeToString(p12), "--password", "pw",
        )

        assertEquals(0, result.exitCode, result.err)
        assertExtracted(result.out)
    }

    @Test
    fun `a wrong password is refused`() {
        // The call must throw a RuntimeException whose message names a wrong password.
        val error = assertThrows(RuntimeException::class.java) { P12Reader.getContentFromP12(p12, "wrong") }
        assertEquals(true, error.message!!.contains("wrong password"), error.message)
    }
}
