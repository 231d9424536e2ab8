/*
 * Implements the picocli `jwk-signature-verify` subcommand: it Base64-decodes its inputs, hands
 * them to JWKSignatureVerifier, and formats the returned VerificationResult. format picks text or
 * JSON, and includeMetadata picks either a bare verdict or the full field set. The result is
 * printed to stdout or written to outputFile. Any exception, whether from decoding, verification
 * or an unknown format, is reported on stderr with exit code 1.
 */
package com.minetor.doctocrypt.cli.commands.signature

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.dtos.signature.VerificationResult
import com.minetor.doctocrypt.operations.signature.JWKSignatureVerifier
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.Base64
import java.util.concurrent.Callable

@Command(
    name = "jwk-signature-verify",
    mixinStandardHelpOptions = true,
    description = ["Verify JWK ECDSA signatures using brainpoolP256r1 curve"]
)
class JWKSignatureVerifyCommand : Callable<Int> {

    @Option(
        names = ["--payload"],
        description = ["Base64-encoded payload that was signed"],
        required = true
    )
    lateinit var payload: String

    @Option(
        names = ["--signatureValue"],
        description = ["Base64-encoded ASN.1 DER ECDSA signature"],
        required = true
    )
    lateinit var signatureValue: String

    @Option(
        names = ["--rawSignerCertificate"],
        description = ["Base64-encoded X.509 certificate containing public key"],
        required = true
    )
    lateinit var rawSignerCertificate: String

    @Option(
        names = ["--subject"],
        description = ["Subject identifier for error reporting"],
        defaultValue = "Signature"
    )
    lateinit var subject: String

    @Option(
        names = ["-o", "--output"],
        description = ["Output file (optional, prints to stdout if not specified)"]
    )
    var outputFile: File? = null

    @Option(
        names = ["-f", "--format"],
        description = ["Output format: text, json (default: text)"],
        defaultValue = "text"
    )
    /**
     * Compared lower-cased, so values such as TEXT or Json are accepted.
     */
    lateinit var format: String

    @Option(
        names = ["--metadata"],
        description = ["Include signature verification metadata"]
    )
    var includeMetadata: Boolean = false

    override fun call(): Int {
        return try {
            // Each decode throws IllegalArgumentException on malformed Base64, which the catch
            // below turns into exit code 1 before any verification.
            val payloadBytes = Base64.getDecoder().decode(payload)
            val signatureBytes = Base64.getDecoder().decode(signatureValue)
            val certificateBytes = Base64.getDecoder().decode(rawSignerCertificate)

            // Payload and signature go in as decoded bytes, while the certificate is passed as its
            // Base64 string.
            val result: VerificationResult = JWKSignatureVerifier.verify(
                payloadBytes,
                signatureBytes,
                rawSignerCertificate,
                subject
            )

            // With --metadata every result field is shown; without it only isValid appears.
            // Neither text form ends with a newline, since the last piece uses append.
            val output = if (includeMetadata) {
                when (format.lowercase()) {
                    "text" -> buildString {
                        appendLine("Signature Valid: ${result.isValid}")
                        appendLine("Algorithm: ${result.algorithm}")
                        appendLine("Curve: ${result.curve}")
                        appendLine("Hash Algorithm: ${result.hashAlgorithm}")
                        appendLine("Certificate Subject: ${result.certificateSubject}")
                        appendLine("Payload Size: ${result.payloadSize} bytes")
                        append("Signature Size: ${result.signatureSize} bytes")
                    }
                    "json" -> buildString {
                        appendLine("{")
                        // The fixed names are interpolated as they are; the certificate subject,
                        // which may hold quotes or backslashes, is written as an escaped JSON string.
                        appendLine("  \"isValid\": ${result.isValid},")
                        appendLine("  \"algorithm\": \"${result.algorithm}\",")
                        appendLine("  \"curve\": \"${result.curve}\",")
                        appendLine("  \"hashAlgorithm\": \"${result.hashAlgorithm}\",")
                        appendLine("  \"certificateSubject\": ${ObjectMapper().writeValueAsString(result.certificateSubject)},")
                        appendLine("  \"payloadSize\": ${result.payloadSize},")
                        appendLine("  \"signatureSize\": ${result.signatureSize}")
                        append("}")
                    }
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            } else {
                // An unknown format throws only inside these branches, after verification has
                // already run, so a bad --format still costs a verification call.
                when (format.lowercase()) {
                    "text" -> if (result.isValid) "Signature verification: VALID" else "Signature verification: INVALID"
                    "json" -> buildString {
                        appendLine("{")
                        // append followed by appendLine gives the same line as appendLine alone:
                        // isValid with no trailing comma, then the closing brace.
                        append("  \"isValid\": ${result.isValid}")
                        appendLine()
                        append("}")
                    }
                    else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: text, json")
                }
            }

            // Output result
            outputFile?.let { file ->
                file.writeText(output)
                // writeText replaces any existing file content; the confirmation goes to stdout,
                // so with -o stdout holds that message instead of the result.
                println("Signature verification result saved to: ${file.absolutePath}")
            } ?: print(output)

            // Exit code 0 means the verifier returned, whether the signature was valid or not;
            // only exceptions give 1.
            0

        } catch (e: Exception) {
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        }
    }
}
