/*
 * Parses command-line options into fields, verifies a compact JWS token through
 * JWSVerifier.verify, and reports the outcome. Picocli fills the option fields before it invokes
 * call, which passes them to the verifier and then builds text or JSON output. A metadata flag
 * chooses between a detailed report of header fields and lengths and a short result. Output goes
 * to a file or stdout. The exit code is 0 only for a valid signature; an invalid token or any
 * exception gives 1.
 */
package com.minetor.doctocrypt.cli.commands.signature

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.signature.JWSVerifier
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "jws-verify",
    mixinStandardHelpOptions = true,
    description = ["Verify JWS (JSON Web Signature) tokens using BouncyCastle"]
)
/**
 * Picocli runs call after injecting the options, and the returned Int serves as the process exit
 * code.
 */
class JWSVerifyCommand : Callable<Int> {

    @CommandLine.Option(
        names = ["--payload"],
        required = true,
        description = ["JWS compact serialization token to verify"]
    )
    lateinit var payload: String

    @CommandLine.Option(
        names = ["--tokenKey"],
        description = ["Base64-encoded X.509 certificate or JWK for verification (optional if allowEmbeddedKey is true)"]
    )
    /**
     * A null key is passed through unchanged, so JWSVerifier decides whether verification can
     * proceed without one.
     */
    var tokenKey: String? = null

    @CommandLine.Option(
        names = ["--subject"],
        description = ["Subject identifier for error reporting"],
        defaultValue = "JWS"
    )
    lateinit var subject: String

    @CommandLine.Option(
        names = ["--allowEmbeddedKey"],
        description = ["Allow using embedded keys from the JWS header"]
    )
    var allowEmbeddedKey: Boolean = false

    @CommandLine.Option(
        names = ["--algorithms"],
        description = ["Comma-separated list of allowed signature algorithms (BP256R1, ES256, ES384, ES512)"],
        defaultValue = "BP256R1,ES256,ES384,ES512"
    )
    /**
     * call splits this on commas and trims each entry, so "ES256, ES384" becomes ["ES256",
     * "ES384"]. Empty entries are kept, so "ES256," yields ["ES256", ""].
     */
    lateinit var algorithmsString: String

    @CommandLine.Option(
        names = ["-o", "--output"],
        description = ["Output file (optional, prints to stdout if not specified)"]
    )
    var outputFile: File? = null

    @CommandLine.Option(
        names = ["-f", "--format"],
        description = ["Output format: text, json (default: text)"],
        defaultValue = "text"
    )
    /**
     * Compared after lowercasing, so "JSON" also selects JSON output.
     */
    lateinit var format: String

    @CommandLine.Option(
        names = ["--metadata"],
        description = ["Include JWS verification metadata"]
    )
    var includeMetadata: Boolean = false

    override fun call(): Int {
        return try {
            // Parsing the algorithm list happens inside the try, so any failure from here on
            // reaches the shared error handler.
            val allowedAlgorithms = algorithmsString.split(",").map { it.trim() }
            
            // Verification runs before the format is checked, so an unsupported format still
            // verifies the token and then fails with exit code 1.
            val result = JWSVerifier.verify(
                payload,
                tokenKey,
                subject,
                allowEmbeddedKey,
                allowedAlgorithms
            )
            
            val output = if (includeMetadata) {
                when (format.lowercase()) {
                    "json" -> buildString {
                        appendLine("{")
                        appendLine("  \"isValid\": ${result.isValid},")
                        appendLine("  \"payload\": ${result.payload},")
                        appendLine("  \"header\": {")
                        appendLine("    \"alg\": \"${result.header.algorithm}\",")
                        appendLine("    \"kid\": ${result.header.keyId?.let { "\"$it\"" } ?: "null"},")
                        appendLine("    \"typ\": ${result.header.type?.let { "\"$it\"" } ?: "null"},")
                        // The x5c entry appears only when the header carries a certificate chain;
                        // otherwise the header object skips it.
                        if (result.header.x509CertificateChain != null) {
                            val certs = result.header.x509CertificateChain.joinToString(",") { "\"$it\"" }
                            appendLine("    \"x5c\": [$certs],")
                        }
                        appendLine("    \"embeddedKey\": ${result.header.embeddedKey?.let { "\"$it\"" } ?: "null"}")
                        appendLine("  },")
                        // Signature length counts bytes of the decoded signature, while payload
                        // length below counts characters of the payload string.
                        appendLine("  \"signatureLength\": ${result.signature.size},")
                        appendLine("  \"payloadLength\": ${result.payload.length}")
                        append("}")
                    }
                    "text" -> buildString {
                        appendLine("JWS Verification Result:")
                        appendLine("Valid: ${result.isValid}")
                        appendLine("Algorithm: ${result.header.algorithm}")
                        appendLine("Key ID: ${result.header.keyId ?: "None"}")
                        appendLine("Type: ${result.header.type ?: "None"}")
                        // Only the first certificate of the chain is shown; when there is no
                        // chain, the interpolated value prints as "null".
                        appendLine("Certificate: ${result.header.x509CertificateChain?.get(0)}")
                        appendLine("Embedded Key: ${if (result.header.embeddedKey != null) "Present" else "None"}")
                        appendLine("Signature Length: ${result.signature.size} bytes")
                        appendLine("Payload Length: ${result.payload.length} characters")
                        appendLine("Payload:")
                        append(result.payload)
                    }
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            } else {
                // Without metadata, JSON output still reports isValid and payload, while text
                // output reduces to a single string.
                when (format.lowercase()) {
                    "json" -> buildString {
                        appendLine("{")
                        appendLine("  \"isValid\": ${result.isValid},")
                        appendLine("  \"payload\": ${result.payload}")
                        append("}")
                    }
                    "text" -> if (result.isValid) result.payload else "JWS verification failed"
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            }
            
            // When writing to a file, only a confirmation line with the absolute path reaches
            // stdout.
            if (outputFile != null) {
                outputFile!!.writeText(output)
                println("JWS verification result saved to: ${outputFile!!.absolutePath}")
            } else {
                // print adds no trailing newline, so the output is emitted exactly as built.
                print(output)
            }
            
            if (result.isValid) 0 else 1
        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        }
    }
}
