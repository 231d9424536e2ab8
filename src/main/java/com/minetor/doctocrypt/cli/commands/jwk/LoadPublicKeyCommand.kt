/*
 * Reads a PEM certificate from a file or from inline text and extracts its public key through
 * JWKKeyStore.loadPublicKey. The key is printed or saved either as JSON built by hand or as text
 * from JWKCommandUtils. Input checks run first, so missing or conflicting certificate options fail
 * before any file is read. The JSON layout follows the private-key command but ends at y, since
 * only public members are written. Any exception becomes a message on standard error and exit code
 * 1; success returns 0.
 */
package com.minetor.doctocrypt.cli.commands.jwk

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.cli.utils.JWKCommandUtils
import com.minetor.doctocrypt.operations.keys.JWKKeyStore
import java.io.File
import java.util.Base64
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "load-public-key",
    mixinStandardHelpOptions = true,
    description = ["Load public key from X.509 certificate"]
)
class LoadPublicKeyCommand : Callable<Int> {

    @Option(names = ["-cert", "--certificate"], description = ["X.509 certificate file path"])
    var certificateFile: File? = null

    @Option(names = ["--certificate-content"], description = ["X.509 certificate content (PEM format)"])
    var certificateContent: String? = null

    @Option(names = ["-o", "--output"], description = ["Output file (optional, prints to stdout if not specified)"])
    var outputFile: File? = null

    @Option(names = ["-f", "--format"], description = ["Output format: cli, text, json (default: cli)"], defaultValue = "cli")
    lateinit var format: String

    override fun call(): Int {
        return try {
            // Validate inputs
            if (certificateFile == null && certificateContent == null) {
                // Exactly one certificate source must be set; this check and the next are what the
                // later !! on certificateFile rely on.
                throw IllegalArgumentException("Either --certificate or --certificate-content must be provided")
            }
            if (certificateFile != null && certificateContent != null) {
                throw IllegalArgumentException("Cannot specify both --certificate and --certificate-content")
            }

            // Read certificate
            val certificatePem = if (certificateContent != null) {
                certificateContent!!
            } else {
                // A missing path is turned into an IllegalArgumentException with the absolute
                // path, which the catch below reports like any other error.
                if (!certificateFile!!.exists()) {
                    throw IllegalArgumentException("Certificate file not found: ${certificateFile!!.absolutePath}")
                }
                certificateFile!!.readText()
            }

            // The raw PEM text goes straight to loadPublicKey, so malformed input surfaces as
            // whatever exception it throws and is handled by the catch.
            val result = JWKKeyStore.loadPublicKey(certificatePem)
            
            // The format is lowercased first, so any casing is accepted; "text" and "cli" share
            // one branch and give the same output.
            val output = when (format.lowercase()) {
                "json" -> buildString {
                    appendLine("{")
                    appendLine("  \"publicKey\": {")
                    appendLine("    \"use\": \"${result.public.use}\",")
                    appendLine("    \"kid\": \"${result.public.kid}\",")
                    appendLine("    \"kty\": \"${result.public.kty}\",")
                    appendLine("    \"crv\": \"${result.public.crv}\",")
                    // Coordinate byte arrays are written as base64url without padding, the
                    // encoding JWK members use.
                    appendLine("    \"x\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.public.x)}\",")
                    // No line break yet: an optional x5t entry may need a trailing comma first
                    append("    \"y\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.public.y)}\"")
                    // x5t is added only when present, with the comma written first; otherwise a
                    // plain newline closes the y line, so the object is well-formed either way.
                    if (result.public.x5t != null) {
                        appendLine(",")
                        appendLine("    \"x5t\": \"${result.public.x5t}\"")
                    } else {
                        appendLine()
                    }
                    appendLine("  }")
                    append("}")
                }
                "text", "cli" -> buildString {
                    appendLine("Loaded Public Key:")
                    append(JWKCommandUtils.formatPublicKey(result.public))
                }
                else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: cli, text, json")
            }
            
            // When outputFile is null, the path part of this message reads "null"; the message is
            // still handed to writeOutputOrPrint.
            JWKCommandUtils.writeOutputOrPrint(output, outputFile, "Public key loaded and saved to: ${outputFile?.absolutePath}")
            0
        } catch (e: Exception) {
            // All failures, from option checks to output writing, are reduced to a formatted
            // message and exit code 1.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        }
    }
}
