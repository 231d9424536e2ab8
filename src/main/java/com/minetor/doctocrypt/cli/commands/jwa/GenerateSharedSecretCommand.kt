/*
 * Implements "generate-shared-secret", which derives an ECDH shared secret through JWA and prints
 * it as hex or Base64. It takes one public key and one private key, each given as PEM text, as
 * bare Base64 that is wrapped into PEM here, or as JWK JSON. call validates the options, resolves
 * both keys, derives the secret and formats it. Any exception from those steps becomes "Error:
 * message" on stderr and exit code 1. The resolve methods depend on validation having left exactly
 * one non-null source for each key.
 */
package com.minetor.doctocrypt.cli.commands.jwa

import com.minetor.doctocrypt.operations.keystore.JWA
import com.minetor.doctocrypt.parsers.JWKKeyParser
import com.minetor.doctocrypt.parsers.PEMKeyParser
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "generate-shared-secret",
    mixinStandardHelpOptions = true,
    description = ["Generate shared secret using ECDH key agreement"]
)
class GenerateSharedSecretCommand : Callable<Int> {

    @Option(names = ["-pub", "--public-key"], required = false, description = ["Public key in PEM format (as string)"])
    var publicKeyPem: String? = null

    @Option(names = ["-priv", "--private-key"], required = false, description = ["Private key in PEM format (as string)"])
    var privateKeyPem: String? = null

    @Option(names = ["-pub64", "--public-key-base64"], required = false, description = ["Public key in base64 encoded format"])
    var publicKeyBase64: String? = null

    @Option(names = ["-priv64", "--private-key-base64"], required = false, description = ["Private key in base64 encoded format"])
    var privateKeyBase64: String? = null

    @Option(names = ["-pub-jwk", "--public-key-jwk"], required = false, description = ["Public key in JWK JSON format"])
    var publicKeyJwk: String? = null

    @Option(names = ["-priv-jwk", "--private-key-jwk"], required = false, description = ["Private key in JWK JSON format"])
    var privateKeyJwk: String? = null

    /**
     * Defaults to hex and is matched case-insensitively. An unsupported value is only rejected
     * after the secret has already been derived.
     */
    @Option(names = ["-f", "--format"], description = ["Output format: hex, base64"], defaultValue = "hex")
    lateinit var outputFormat: String

    override fun call(): Int {
        try {
            // Validation runs before any parsing, so a missing or duplicated key option is
            // reported by its own message rather than by a parser error.
            validateParameters()
            
            val publicKey = resolvePublicKey()
            val privateKey = resolvePrivateKey()
            
            val sharedSecret = generateSharedSecret(publicKey, privateKey)
            val output = formatOutput(sharedSecret)
            
            println(output)
            return 0
        } catch (e: Exception) {
            System.err.println("Error: ${e.message}")
            return 1
        }
    }

    private fun validateParameters() {
        // Only null counts as absent, so an option given as an empty string still counts as
        // provided. For example, --public-key together with --public-key-jwk gives a count of 2
        // and triggers the second check.
        val providedPublicKeyOptions = listOf(publicKeyPem, publicKeyBase64, publicKeyJwk).count { it != null }
        val providedPrivateKeyOptions = listOf(privateKeyPem, privateKeyBase64, privateKeyJwk).count { it != null }
        
        if (providedPublicKeyOptions == 0) {
            throw IllegalArgumentException("One of --public-key, --public-key-base64, or --public-key-jwk must be provided")
        }
        
        if (providedPublicKeyOptions > 1) {
            throw IllegalArgumentException("Only one of --public-key, --public-key-base64, or --public-key-jwk can be provided")
        }
        
        if (providedPrivateKeyOptions == 0) {
            throw IllegalArgumentException("One of --private-key, --private-key-base64, or --private-key-jwk must be provided")
        }
        
        if (providedPrivateKeyOptions > 1) {
            throw IllegalArgumentException("Only one of --private-key, --private-key-base64, or --private-key-jwk can be provided")
        }
    }

    private fun resolvePublicKey(): PublicKey {
        // Branches are tried in the order PEM, Base64, JWK. The else branch is reached only if
        // validation did not run.
        return when {
            // The !! is needed because a mutable property is not smart-cast after its null check.
            publicKeyPem != null -> PEMKeyParser.parsePublicKey(publicKeyPem!!)
            publicKeyBase64 != null -> {
                // The Base64 input is taken as the DER body of a "PUBLIC KEY" PEM block, while the
                // private key uses the "PRIVATE KEY" label.
                val pemFormat = convertBase64ToPem(publicKeyBase64!!, "PUBLIC KEY")
                PEMKeyParser.parsePublicKey(pemFormat)
            }
            // A new JWKKeyParser instance is created for each call, whereas PEMKeyParser is called
            // directly on its object.
            publicKeyJwk != null -> JWKKeyParser().parsePublicKey(publicKeyJwk!!)
            else -> throw IllegalArgumentException("No public key provided")
        }
    }

    private fun resolvePrivateKey(): PrivateKey {
        return when {
            privateKeyPem != null -> PEMKeyParser.parsePrivateKey(privateKeyPem!!)
            privateKeyBase64 != null -> {
                val pemFormat = convertBase64ToPem(privateKeyBase64!!, "PRIVATE KEY")
                PEMKeyParser.parsePrivateKey(pemFormat)
            }
            privateKeyJwk != null -> JWKKeyParser().parsePrivateKey(privateKeyJwk!!)
            else -> throw IllegalArgumentException("No private key provided")
        }
    }

    private fun convertBase64ToPem(base64Input: String, keyType: String): String {
        // The basic decoder rejects line breaks and whitespace, so wrapped input throws
        // IllegalArgumentException, which call reports as an error.
        val keyBytes = Base64.getDecoder().decode(base64Input)
        // The bytes are re-encoded at 64 characters per line, as PEM expects. For example, 91
        // bytes become 124 characters, split into lines of 64 and 60. The MIME encoder adds no
        // trailing newline, which is why the END line starts with "\n".
        return "-----BEGIN $keyType-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyBytes) +
                "\n-----END $keyType-----"
    }

    private fun generateSharedSecret(publicKey: PublicKey, privateKey: PrivateKey): ByteArray {
        // A fresh JWA is created for each derivation, and its result is returned unchanged.
        val keyAgreement = JWA()
        return keyAgreement.generateSharedSecret(publicKey, privateKey)
    }

    private fun formatOutput(sharedSecret: ByteArray): String {
        // Hex output uses two lowercase digits per byte, with negative bytes masked to 0–255. For
        // example, bytes 0x0A and 0xFF give "0aff", so a 32-byte secret prints as 64 characters.
        return when (outputFormat.lowercase()) {
            "hex" -> sharedSecret.joinToString("") { "%02x".format(it) }
            "base64" -> Base64.getEncoder().encodeToString(sharedSecret)
            else -> throw IllegalArgumentException("Unsupported format: $outputFormat. Use 'hex' or 'base64'")
        }
    }
}
