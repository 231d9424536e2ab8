/*
 * A picocli subcommand that turns a plaintext payload into a JWE compact token, using either a raw
 * symmetric key or an EC public key in JWK form. call() first checks that exactly one of the two
 * key options was given, then builds a JWEEncryptor with the matching factory. It encrypts with an
 * optional key ID and header fields, with or without metadata. The result is formatted as text or
 * hand-built JSON and written to a file or to stdout, and every exception becomes a stderr message
 * with exit code 1.
 */
package com.minetor.doctocrypt.cli.commands.jwe

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.jwe.JWEEncryptor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * JWE Encrypt Command - Provides JWE encryption functionality.
 */
@Command(
    name = "jwe-encrypt",
    mixinStandardHelpOptions = true,
    description = ["Encrypt payloads into JWE (JSON Web Encryption) format using AES-256 or ECDH-ES"]
)
class JWEEncryptCommand : Callable<Int> {

    /**
     * This option and --publicKey are both optional for picocli. The two require checks in call()
     * enforce that exactly one of them is set.
     */
    @Option(names = ["--rawTokenKey"], description = ["Base64url-encoded raw token key for AES encryption"])
    var rawTokenKey: String? = null

    @Option(names = ["--publicKey"], description = ["ECC public key in JWK JSON format for ECDH-ES encryption"])
    var publicKeyJwk: String? = null

    @Option(names = ["--payload"], required = true, description = ["Plain text payload to encrypt"])
    lateinit var payload: String

    @Option(names = ["--subject"], description = ["Subject identifier for error reporting"], defaultValue = "JWE")
    lateinit var subject: String

    @Option(names = ["--keyId"], description = ["Key ID to include in JWE header (optional)"])
    var keyId: String? = null

    /**
     * The raw option string is handed unchanged to the encryptor, and null when absent.
     */
    @Option(names = ["--headerFields"], description = ["Fields to include in JWE header (optional)"])
    var headerFields: String? = null

    @Option(names = ["-o", "--output"], description = ["Output file (optional, prints to stdout if not specified)"])
    var outputFile: File? = null

    @Option(names = ["-f", "--format"], description = ["Output format: text, json (default: text)"], defaultValue = "text")
    lateinit var format: String

    @Option(names = ["--metadata"], description = ["Include JWE encryption metadata in output"])
    var includeMetadata = false

    /**
     * Returns 0 after the output is written. A failed require check, an encryption error or an
     * unsupported format returns 1 instead.
     */
    override fun call(): Int {
        return try {
            // Validate that either rawTokenKey or publicKeyJwk is provided
            require(rawTokenKey != null || publicKeyJwk != null) {
                "Either --rawTokenKey or --publicKey must be provided"
            }
            
            // Validate that both are not provided
            require(rawTokenKey == null || publicKeyJwk == null) {
                "Only one of --rawTokenKey or --publicKey can be provided"
            }

            // Initialize the encryptor based on which key is provided
            val encryptor = if (publicKeyJwk != null) {
                // !! is needed because Kotlin cannot smart-cast a mutable var property after the
                // null check.
                JWEEncryptor.initializeWithEccKey(publicKeyJwk!!)
            } else {
                JWEEncryptor.initialize(rawTokenKey!!)
            }

            // Perform encryption
            val output = if (includeMetadata) {
                // keyId and headerFields may both be null here and are passed through as they are.
                val result = encryptor.encryptWithMetadata(payload, subject, keyId, headerFields)
                
                when (format.lowercase()) {
                    "text" -> buildString {
                        appendLine("JWE Token: ${result.jweToken}")
                        appendLine("Original Payload: ${result.originalPayload}")
                        appendLine("Algorithm: ${result.algorithm}")
                        appendLine("Encryption Method: ${result.encryptionMethod}")
                        append("Key ID: ${result.keyId ?: "null"}")
                    }
                    "json" -> buildString {
                        appendLine("{")
                        // The token, algorithm and method are placed directly between quotes. Only
                        // originalPayload goes through Jackson, which quotes and escapes it.
                        appendLine("  \"jweToken\": \"${result.jweToken}\",")
                        appendLine("  \"originalPayload\": ${jacksonObjectMapper().writeValueAsString(result.originalPayload)},")
                        appendLine("  \"algorithm\": \"${result.algorithm}\",")
                        appendLine("  \"encryptionMethod\": \"${result.encryptionMethod}\",")
                        // A present key ID is wrapped in quotes, while an absent one is written as
                        // the bare JSON null literal.
                        append("  \"keyId\": ${if (result.keyId != null) "\"${result.keyId}\"" else "null"}")
                        // This newline is needed because the keyId line uses append rather than
                        // appendLine.
                        appendLine()
                        append("}")
                    }
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            } else {
                // The plain path returns only the compact token string, without algorithm or
                // payload details.
                val jweToken = encryptor.encrypt(payload, subject, keyId, headerFields)
                
                when (format.lowercase()) {
                    "json" -> buildString {
                        appendLine("{")
                        appendLine("  \"jweToken\": \"$jweToken\"")
                        append("}")
                    }
                    "text" -> jweToken
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            }

            // Output the result
            outputFile?.let { file ->
                file.writeText(output)
                // The confirmation goes to stdout while the token goes only to the file. Otherwise
                // the token is printed with no trailing newline.
                println("Encrypted JWE token saved to: ${file.absolutePath}")
            } ?: print(output)
            
            0 // Success exit code
            
        } catch (e: Exception) {
            // Error text goes to stderr, so a caller reading stdout receives either the token or
            // nothing.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1 // Error exit code
        }
    }
}
