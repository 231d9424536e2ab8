/*
 * Implements the picocli `validate` subcommand: it asks LdapSearcher for a map describing ECC
 * support, then renders that map on stdout either as hand-built JSON or as a summary table with
 * recommendations. Picocli fills the option fields before call() runs. call() picks the renderer
 * from outputFormat, and verbose both widens the table and adds stack traces on failure.
 */
package com.minetor.doctocrypt.cli.commands.ldap

import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.ldap.core.LdapSearcher
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

@Command(
    name = "validate",
    description = ["Validate current ECC curve support capabilities"],
    mixinStandardHelpOptions = true
)
class LdapValidateCommand : Callable<Int> {

    @Option(
        names = ["--output-format", "-o"],
        description = ["Output format: JSON, TABLE"],
        defaultValue = "TABLE"
    )
    var outputFormat: String = "TABLE"

    @Option(
        names = ["--verbose", "-v"],
        description = ["Show detailed validation information"],
        defaultValue = "false"
    )
    var verbose: Boolean = false

    override fun call(): Int {
        return try {
            // Progress goes to stderr, so that stdout holds the report alone and JSON parses
            System.err.println("Validating ECC curve support capabilities...")
            System.err.println()

            // The map's keys drive both renderers, and outputTable reads bcjsse_available,
            // ssl_context_provider and total_ecc_ciphers by name, so their types matter there.
            val supportInfo = LdapSearcher.validateEccSupport()

            when (outputFormat.uppercase()) {
                "JSON" -> outputJson(supportInfo)
                "TABLE" -> outputTable(supportInfo)
                else -> {
                    System.err.println("Unsupported output format: $outputFormat")
                    // Returns from call() straight out of the try; the progress lines have already
                    // gone to stderr and nothing reaches stdout.
                    return 1
                }
            }

            0

        } catch (e: Exception) {
            // Any exception from the search or the rendering lands here; the stack trace is added
            // only with --verbose, and the exit code is 1 either way.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e, "ECC validation failed"))
            if (verbose) {
                e.printStackTrace()
            }
            1
        }
    }

    /**
     * Writes JSON line by line rather than through a serializer: lists become arrays of quoted
     * elements, booleans and numbers stay bare, and anything else is quoted as its toString(). An
     * empty map prints just the two braces.
     */
    private fun outputJson(supportInfo: Map<String, Any>) {
        println("{")
        supportInfo.entries.forEachIndexed { index, (key, value) ->
            val valueStr = when (value) {
                is List<*> -> "[" + value.joinToString { "\"$it\"" } + "]"
                is Boolean -> value.toString()
                is Number -> value.toString()
                else -> "\"$value\""
            }
            // Every entry but the last gets a trailing comma; with three entries, indices 0 and 1
            // get one and index 2 does not.
            val comma = if (index < supportInfo.size - 1) "," else ""
            println("  \"$key\": $valueStr$comma")
        }
        println("}")
    }

    private fun outputTable(supportInfo: Map<String, Any>) {
        println("ECC Support Validation Results:")
        println("=".repeat(40))

        // Extract key status information
        val bcjsseAvailable = supportInfo["bcjsse_available"] as? Boolean ?: false
        val sslProvider = supportInfo["ssl_context_provider"] as? String ?: "Unknown"
        // as? Int matches only an Int, so a count held as a Long or another Number shows as 0, as
        // does a missing key.
        val totalEccCiphers = supportInfo["total_ecc_ciphers"] as? Int ?: 0

        // A missing or non-Boolean bcjsse_available counts as false and selects the fallback
        // wording here and in the recommendations.
        println("Status: ${if (bcjsseAvailable) "FULL BRAINPOOL SUPPORT" else "ENHANCED FALLBACK MODE"}")
        println("SSL Provider: $sslProvider")
        println("ECC Cipher Suites: $totalEccCiphers available")
        println()

        if (verbose) {
            println("Detailed Information:")
            println("-".repeat(30))

            // Entries print in the map's iteration order; the else branch skips every key starting
            // with bcjsse_, ssl_ or total_, which covers the three keys already shown in the
            // summary.
            supportInfo.forEach { (key, value) ->
                when (key) {
                    "ecc_cipher_suites" -> {
                        // If the value is not a list, only this heading and a blank line appear.
                        println("ECC Cipher Suites (sample):")
                        (value as? List<*>)?.forEach { suite ->
                            println("  - $suite")
                        }
                        println()
                    }
                    "security_providers" -> {
                        println("Security Providers:")
                        (value as? List<*>)?.forEach { provider ->
                            println("  - $provider")
                        }
                        println()
                    }
                    "named_groups_property" -> {
                        println("Named Groups Configuration: $value")
                        println()
                    }
                    "cipher_suites_property" -> {
                        if (value != null) {
                            // Shows at most the first 60 characters, and the ellipsis is added
                            // even when the text is shorter.
                            println("Cipher Suites Configuration: ${value.toString().take(60)}...")
                            println()
                        }
                    }
                    else -> {
                        if (!key.startsWith("bcjsse_") && !key.startsWith("ssl_") && !key.startsWith("total_")) {
                            println("$key: $value")
                        }
                    }
                }
            }
        }

        println("Recommendations:")
        println("-".repeat(20))

        // The recommendations depend on bcjsseAvailable alone, not on the provider or cipher
        // count.
        if (bcjsseAvailable) {
            println("✓ Full Brainpool curve support is available")
            println("✓ LDAP connections with Brainpool certificates should work optimally")
        } else {
            println("⚠ BCJSSE provider not available - using enhanced fallback mode")
            println("✓ Standard ECC curves (secp256r1, secp384r1, secp521r1) supported")
            println("⚠ Brainpool curve support depends on Java runtime version")
            println("💡 Consider adding bcjsse-jdk18on dependency for full Brainpool support")
        }
    }
}
