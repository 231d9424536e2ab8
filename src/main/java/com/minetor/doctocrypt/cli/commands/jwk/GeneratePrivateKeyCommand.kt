/*
 * Generates a new EC key through JWKKeyStore for the chosen curve and renders its private part as
 * JSON built by hand or as text from JWKCommandUtils. The rendered text then goes to
 * writeOutputOrPrint. picocli fills the option fields before call runs, so curveName and format
 * always hold a value, if only their defaults. Any exception, including one for an unknown format,
 * is printed to standard error and gives exit code 1; success returns 0.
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
    name = "generate-private-key",
    mixinStandardHelpOptions = true,
    description = ["Generate a new EC private key"]
)
class GeneratePrivateKeyCommand : Callable<Int> {

    /**
     * The curve string goes to JWKKeyStore.generatePrivateKey unchanged, so which names are
     * accepted is decided there, not here.
     */
    @Option(names = ["-c", "--curve"], description = ["EC curve name (BP-256, P-256, P-384, P-521)"], defaultValue = "BP-256")
    lateinit var curveName: String

    @Option(names = ["-o", "--output"], description = ["Output file (optional, prints to stdout if not specified)"])
    var outputFile: File? = null

    @Option(names = ["-f", "--format"], description = ["Output format: cli, text, json (default: cli)"], defaultValue = "cli")
    lateinit var format: String

    override fun call(): Int {
        return try {
            val result = JWKKeyStore.generatePrivateKey(curveName)
            
            // Format is lowercased before matching, so "JSON" also selects this branch, and "text"
            // and "cli" give identical output.
            val output = when (format.lowercase()) {
                "json" -> buildString {
                    appendLine("{")
                    appendLine("  \"privateKey\": {")
                    appendLine("    \"use\": \"${result.private.use}\",")
                    appendLine("    \"kid\": \"${result.private.kid}\",")
                    appendLine("    \"kty\": \"${result.private.kty}\",")
                    appendLine("    \"crv\": \"${result.private.crv}\",")
                    // The coordinates and d are byte arrays, written as base64url without '='
                    // padding, the encoding JWK members use.
                    appendLine("    \"x\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.x)}\",")
                    appendLine("    \"y\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.y)}\",")
                    // No line break yet: an optional x5t entry may need a trailing comma first
                    append("    \"d\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.d)}\"")
                    // x5t is emitted only when present; otherwise the d line is closed with a bare
                    // newline, so the braces line up in both cases.
                    if (result.private.x5t != null) {
                        appendLine(",")
                        appendLine("    \"x5t\": \"${result.private.x5t}\"")
                    } else {
                        appendLine()
                    }
                    appendLine("  }")
                    append("}")
                }
                "text", "cli" -> buildString {
                    appendLine("Generated Private Key:")
                    append(JWKCommandUtils.formatPrivateKey(result.private))
                }
                else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: cli, text, json")
            }
            
            // The message is built even when outputFile is null, in which case its path part reads
            // "null"; writeOutputOrPrint receives it either way.
            JWKCommandUtils.writeOutputOrPrint(output, outputFile, "Private key generated and saved to: ${outputFile?.absolutePath}")
            0
        } catch (e: Exception) {
            // Errors from key generation, formatting and writing all land here, so the caller only
            // ever sees 0 or 1.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        }
    }
}
