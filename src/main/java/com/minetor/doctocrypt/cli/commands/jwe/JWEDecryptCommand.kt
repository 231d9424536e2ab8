/*
 * A picocli subcommand that decrypts a JWE compact payload with a key given on the command line,
 * then prints the plaintext or saves it to a file. call() builds a JWEDecryptor from the key and
 * uses the --metadata flag to choose between a plain decrypt and a decrypt that also returns
 * header details. It renders the result as text or JSON according to --format and sends it to the
 * output file or to stdout. Any exception, including an unsupported format, becomes a message on
 * stderr and exit code 1.
 */
package com.minetor.doctocrypt.cli.commands.jwe

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.jwe.JWEDecryptor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * JWE Decrypt Command - Provides JWE decryption functionality.
 */
@Command(
    name = "jwe-decrypt",
    mixinStandardHelpOptions = true,
    description = ["Decrypt JWE (JSON Web Encryption) payloads using AES-256"]
)
class JWEDecryptCommand : Callable<Int> {

    /**
     * Because the option is required, picocli rejects the command line before call() runs if it is
     * missing.
     */
    @Option(names = ["--rawTokenKey"], required = true, description = ["Base64url-encoded raw token key for AES decryption"])
    lateinit var rawTokenKey: String

    @Option(names = ["--payload"], required = true, description = ["JWE compact serialization payload"])
    lateinit var payload: String

    /**
     * This value is passed to the decryptor together with the payload, and "JWE" is used when the
     * option is omitted.
     */
    @Option(names = ["--subject"], description = ["Subject identifier for error reporting"], defaultValue = "JWE")
    lateinit var subject: String

    @Option(names = ["-o", "--output"], description = ["Output file (optional, prints to stdout if not specified)"])
    var outputFile: File? = null

    /**
     * The value is matched after lowercase(), so "JSON" and "Text" are accepted as well.
     */
    @Option(names = ["-f", "--format"], description = ["Output format: text, json (default: text)"], defaultValue = "text")
    lateinit var format: String

    @Option(names = ["--metadata"], description = ["Include JWE header metadata in output"])
    var includeMetadata = false

    /**
     * Returns the process exit code: 0 once the output has been written, and 1 for any exception.
     */
    override fun call(): Int {
        return try {
            // Initialize the decryptor
            val decryptor = JWEDecryptor.initialize(rawTokenKey)
            
            val output = if (includeMetadata) {
                // Use the metadata method to get detailed information
                val result = decryptor.decryptWithMetadata(payload, subject)
                
                // The format is checked only after decryption has finished, so an unsupported
                // format still decrypts first and then ends with exit code 1.
                when (format.lowercase()) {
                    "text" -> buildString {
                        appendLine("Decrypted Payload: ${result.payload}")
                        appendLine("Algorithm: ${result.algorithm}")
                        appendLine("Encryption Method: ${result.encryptionMethod}")
                        // A null key ID is printed as the literal text null. This last line uses
                        // append, so the text has no trailing newline.
                        append("Key ID: ${result.keyId ?: "null"}")
                    }
                    "json" -> {
                        // Jackson serialises the map in insertion order, and a null keyId becomes
                        // JSON null.
                        val mapper = jacksonObjectMapper()
                        mapper.writeValueAsString(mapOf(
                            "decryptedPayload" to result.payload,
                            "algorithm" to result.algorithm,
                            "encryptionMethod" to result.encryptionMethod,
                            "keyId" to result.keyId
                        ))
                    }
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            } else {
                // Use simple decrypt method
                val decryptedPayload = decryptor.decrypt(payload, subject)
                
                when (format.lowercase()) {
                    "json" -> buildString {
                        appendLine("{")
                        // Serialising the String with Jackson produces a quoted and escaped JSON
                        // literal, so quotes or newlines in the plaintext keep the object valid.
                        appendLine("  \"decryptedPayload\": ${jacksonObjectMapper().writeValueAsString(decryptedPayload)}")
                        append("}")
                    }
                    "text" -> decryptedPayload
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            }

            // Output the result
            outputFile?.let { file ->
                file.writeText(output)
                // The confirmation goes to stdout and the payload goes only to the file. Without a
                // file, the payload is printed with no added newline.
                println("Decrypted payload saved to: ${file.absolutePath}")
            } ?: print(output)
            
            0 // Success exit code
            
        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1 // Error exit code
        }
    }
}
