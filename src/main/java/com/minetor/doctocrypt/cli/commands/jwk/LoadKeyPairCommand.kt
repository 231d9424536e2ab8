/*
 * Loads a key pair from a PEM certificate and a PEM private key, each given either as a file path
 * or as inline text, and prints or saves the string JWKKeyStore formats from them. call first
 * checks that each input has exactly one source, then reads both, then picks the formatter mode. A
 * bad option combination therefore fails before any file is opened. Every failure goes to standard
 * error with exit code 1; success returns 0.
 */
package com.minetor.doctocrypt.cli.commands.jwk

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.cli.utils.JWKCommandUtils
import com.minetor.doctocrypt.operations.keys.JWKKeyStore
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "load-keypair",
    mixinStandardHelpOptions = true,
    description = ["Load key pair from X.509 certificate and private key"]
)
class LoadKeyPairCommand : Callable<Int> {

    @Option(names = ["-cert", "--certificate"], description = ["X.509 certificate file path"])
    var certificateFile: File? = null

    @Option(names = ["--certificate-content"], description = ["X.509 certificate content (PEM format)"])
    var certificateContent: String? = null

    @Option(names = ["-key", "--private-key"], description = ["Private key file path"])
    var privateKeyFile: File? = null

    @Option(names = ["--private-key-content"], description = ["Private key content (PEM format)"])
    var privateKeyContent: String? = null

    @Option(names = ["-o", "--output"], description = ["Output file (optional, prints to stdout if not specified)"])
    var outputFile: File? = null

    @Option(names = ["-f", "--format"], description = ["Output format: cli, text, json (default: cli)"], defaultValue = "cli")
    lateinit var format: String

    override fun call(): Int {
        return try {
            // Validate certificate inputs
            if (certificateFile == null && certificateContent == null) {
                // With neither source given, the command stops here instead of letting a null
                // reach the reading step below.
                throw IllegalArgumentException("Either --certificate or --certificate-content must be provided")
            }
            if (certificateFile != null && certificateContent != null) {
                // Rejecting both sources means the reading step never has to choose between them.
                throw IllegalArgumentException("Cannot specify both --certificate and --certificate-content")
            }

            // Validate private key inputs
            if (privateKeyFile == null && privateKeyContent == null) {
                throw IllegalArgumentException("Either --private-key or --private-key-content must be provided")
            }
            if (privateKeyFile != null && privateKeyContent != null) {
                throw IllegalArgumentException("Cannot specify both --private-key and --private-key-content")
            }

            // Read certificate
            val certificatePem = if (certificateContent != null) {
                // The checks above ensure that when content is null the file is not, which is what
                // the !! assertions in this block rely on.
                certificateContent!!
            } else {
                // A missing file gets its own message with the absolute path; a file that exists
                // but cannot be read still throws from readText and reaches the catch below.
                if (!certificateFile!!.exists()) {
                    throw IllegalArgumentException("Certificate file not found: ${certificateFile!!.absolutePath}")
                }
                certificateFile!!.readText()
            }

            // Read private key
            val privateKeyPem = if (privateKeyContent != null) {
                privateKeyContent!!
            } else {
                if (!privateKeyFile!!.exists()) {
                    throw IllegalArgumentException("Private key file not found: ${privateKeyFile!!.absolutePath}")
                }
                // readText decodes with UTF-8 by default, and the PEM text is passed on without
                // further checks.
                privateKeyFile!!.readText()
            }

            // Use unified formatter from JWKKeyStore
            val output = when (format.lowercase()) {
                "json" -> JWKKeyStore.loadKeyPairAsFormattedString(certificatePem, privateKeyPem, "json")
                "text", "cli" -> JWKKeyStore.loadKeyPairAsFormattedString(certificatePem, privateKeyPem, "cli")
                else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: cli, text, json")
            }

            // Before this point "text" and "cli" both map to the store's "cli" mode and the format
            // is lowercased, so any casing works; unlike the sibling commands, the whole rendering
            // is done inside JWKKeyStore.
            JWKCommandUtils.writeOutputOrPrint(output, outputFile, "Key pair loaded and saved to: ${outputFile?.absolutePath}")
            0
        } catch (e: Exception) {
            // Validation errors, read failures and parsing errors from JWKKeyStore all end here as
            // a formatted message and exit code 1.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e))
            1
        }
    }
}
