/*
 * Implements a picocli subcommand that reads connection, keystore and search options, runs one
 * LDAP search through LdapSearcher.searchLdap and prints the returned AddressBookEntry list. call
 * first resolves the effective base DN and port and turns sentinel values into nulls inside
 * SearchOptions. It then hands everything to the searcher and sends the results to one of three
 * printers, chosen by outputFormat. The debug flag gates progress output, ECC validation and stack
 * traces. The exit code is 0 on success and 1 on an unsupported format or any exception.
 */
package com.minetor.doctocrypt.cli.commands.ldap

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.cli.utils.ErrorHandlerUtils
import com.minetor.doctocrypt.operations.ldap.core.AddressBookEntry
import com.minetor.doctocrypt.operations.ldap.core.LdapSearcher
import com.minetor.doctocrypt.operations.ldap.core.SearchOptions
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

/**
 * LDAP search command implementation with ECC certificate authentication.
 * 
 * This command performs LDAP searches using ECC (Elliptic Curve Cryptography)
 * certificates for authentication, supporting TLS client certificate authentication.
 * Uses the default VZD (Verzeichnisdienst) base DN for address book searches.
 * 
 * Example usage (interactive mode):
 * <pre>{@code
 * doctocrypt ldap search --host ldap.example.com --port 636 \\
 *     --keystore <base64-pkcs12> --keystore-password <base64-password> \\
 *     --filter "(uid=jdoe)" --attributes "cn,mail,telephoneNumber"
 * }</pre>
 * 
 * Example usage (scripted mode):
 * <pre>{@code
 * doctocrypt ldap search -h ldap.example.com -p 636 \\
 *     -k <base64-pkcs12> --kp <base64-password> \\
 *     --filter "(objectClass=person)" -a "cn,mail"
 * }</pre>
 * 
 * Search scope options:
 * - base: Search only the base DN
 * - one: Search one level below the base DN  
 * - sub: Search the entire subtree (default)
 * 
 * @see LdapSearcher
 */
@Command(
    name = "search",
    description = ["Search LDAP directory with ECC certificate authentication"]
)
class LdapSearchCommand : Callable<Int> {

    /** Only the long name: "-h" is the host here, so the standard help options can't be mixed in. */
    @Option(names = ["--help"], usageHelp = true, description = ["Show this help message and exit."])
    var helpRequested: Boolean = false
    
    @Option(
        names = ["--host", "-h"], 
        description = ["LDAP server hostname or IP address"],
        required = true
    )
    /**
     * Picocli rejects the command before call runs if this is absent, so reading the lateinit
     * field in call cannot fail for lack of a value.
     */
    lateinit var host: String
    
    @Option(
        names = ["--port", "-p"], 
        description = ["LDAP server port (default: 389 for LDAP, 636 for LDAPS)"],
        defaultValue = "389"
    )
    /**
     * When the option is absent, picocli assigns the defaultValue string, so the initializer
     * matters only before parsing. In call, this value is compared with
     * SearchOptions.DEFAULT_LDAP_PORT to decide whether to switch ports for ldaps.
     */
    var port: Int = SearchOptions.DEFAULT_LDAP_PORT
    
    @Option(
        names = ["--keystore", "-k"], 
        description = ["Base64 encoded PKCS#12 keystore containing ECC certificate"],
        required = true
    )
    /**
     * Passed as given to LdapSearcher.searchLdap; this class does no decoding or checking of it.
     */
    lateinit var keystore: String
    
    @Option(
        names = ["--keystore-password", "--kp"], 
        description = ["Base64 encoded password for the PKCS#12 keystore"],
        required = true
    )
    lateinit var keystorePassword: String
    
    @Option(
        names = ["--filter", "-f"], 
        description = ["LDAP search filter (e.g., '(objectClass=person)')"],
        defaultValue = "(objectClass=*)"
    )
    var filter: String = "(objectClass=*)"
    
    @Option(
        names = ["--base-dn", "-b"], 
        description = ["Base DN for LDAP search (matches TypeScript VZD_LDAP_BASE_DN)"],
        defaultValue = SearchOptions.DEFAULT_BASE_DN
    )
    /**
     * Ignored whenever useGematikBaseDn is set.
     */
    var baseDn: String = SearchOptions.DEFAULT_BASE_DN
    
    @Option(
        names = ["--attributes", "-a"], 
        description = ["Comma-separated list of attributes to retrieve (default: all attributes)"],
        split = ","
    )
    /**
     * Picocli splits the value on commas, so "-a cn,mail" yields ["cn","mail"]. The lone "*"
     * default is sent to SearchOptions as null.
     */
    var attributes: Array<String> = arrayOf("*")
    
    @Option(
        names = ["--scope", "-s"], 
        description = ["Search scope: base, one, sub (default)"],
        defaultValue = "sub"
    )
    /**
     * Passed to SearchOptions as a plain string; this class does not check it against base, one or
     * sub.
     */
    var scope: String = "sub"
    
    @Option(
        names = ["--size-limit"], 
        description = ["Maximum number of entries to return (default: 20, matches TypeScript VZD_LDAP_SEARCH_SIZE)"],
        defaultValue = "20"
    )
    /**
     * A value of 0 is sent to SearchOptions as null, while the debug output still prints 0.
     */
    var sizeLimit: Int = SearchOptions.DEFAULT_SEARCH_SIZE
    
    @Option(
        names = ["--time-limit"], 
        description = ["Time limit for search in seconds (0 = no limit)"]
    )
    /**
     * Null means the option was not given. It stays null in SearchOptions, and the debug output
     * skips it.
     */
    var timeLimit: Int? = null
    
    @Option(
        names = ["--deref-aliases"], 
        description = ["Alias dereferencing: never, search, find, always (default: never)"]
    )
    /**
     * Null when not given; passed through unvalidated.
     */
    var derefAliases: String? = null
    
    @Option(
        names = ["--return-values"], 
        description = ["Whether to return attribute values (default: true)"]
    )
    /**
     * Nullable so that "not given" stays distinct from false when passed to SearchOptions.
     */
    var returnAttributeValues: Boolean? = null
    
    @Option(
        names = ["--output-format", "-o"], 
        description = ["Output format: JSON, TABLE, CSV"],
        defaultValue = "JSON"
    )
    /**
     * Matched case-insensitively in call, so "csv" and "CSV" select the same printer.
     */
    var outputFormat: String = "JSON"
    
    @Option(
        names = ["--validate-ecc"],
        description = ["Validate ECC support before performing search"],
        defaultValue = "false"
    )
    /**
     * Takes effect only together with isDebugEnabled; on its own it does nothing.
     */
    var validateEcc: Boolean = false
    
    @Option(
        names = ["--verify-server-identity"],
        description = ["Verify server certificate"],
        defaultValue = "false"
    )
    var verifyServerIdentity: Boolean = false
    
    @Option(
        names = ["--server-fingerprint", "--fingerprint"],
        description = ["Expected server certificate SHA-256 fingerprint for verification (optional)"]
    )
    var serverFingerprint: String? = null
    
    @Option(
        names = ["--protocol"],
        description = ["LDAP protocol: ldap or ldaps (default: ldap, matches TypeScript)"],
        defaultValue = SearchOptions.DEFAULT_PROTOCOL
    )
    /**
     * Used only to choose the port and in debug output. It is not passed to searchLdap, and only
     * the exact lowercase "ldaps" changes anything.
     */
    var protocol: String = SearchOptions.DEFAULT_PROTOCOL
    
    @Option(
        names = ["--use-gematik-base-dn"],
        description = ["Use legacy Gematik base DN instead of VZD default"],
        defaultValue = "false"
    )
    var useGematikBaseDn: Boolean = false

    @Option(
        names = ["--sasl-external"],
        description = ["Use SASL EXTERNAL bind (authenticate via TLS client certificate). Required by some servers (e.g. KoCoBox VZD). Default: anonymous bind."],
        defaultValue = "false"
    )
    var saslExternal: Boolean = false

    @Option(
        names = ["--enable-debug"],
        description = ["Enable output of debug messages (default: false, console usage only)"],
        defaultValue = "false"
    )
    /**
     * Besides the progress lines, this controls whether validateEcc runs and whether exception
     * stack traces are printed.
     */
    var isDebugEnabled: Boolean = false
    
    /** Writes DNs, attribute names and values as quoted, escaped JSON strings. */
    private val mapper = ObjectMapper()

    /**
     * All work happens inside one try, so failures from validation, the search or output become
     * exit code 1 with a formatted message.
     */
    override fun call(): Int {
        try {
            if (isDebugEnabled && validateEcc) {
                println("Validating ECC support...")
                LdapSearcher.validateEccSupport()
                println("ECC validation completed.\n")
            }
            
            // Determine base DN to use
            val effectiveBaseDn = if (useGematikBaseDn) {
                SearchOptions.GEMATIK_BASE_DN // Legacy Gematik base DN
            } else {
                baseDn // Default VZD base DN
            }
            
            // Determine protocol and port based on protocol parameter
            val effectivePort = when {
                // Picocli fills in the default, so the command cannot tell an omitted port from an
                // explicit one of the same value. With protocol ldaps and that value, the port
                // becomes SearchOptions.DEFAULT_LDAPS_PORT; an explicit -p 1636 stays 1636.
                port == SearchOptions.DEFAULT_LDAP_PORT && protocol == "ldaps" -> SearchOptions.DEFAULT_LDAPS_PORT
                else -> port // Use specified port
            }
            
            // Create search options
            val searchOptions = SearchOptions(
                filter = filter,
                attributes = if (attributes.contentEquals(arrayOf("*"))) null else attributes,
                scope = scope,
                sizeLimit = if (sizeLimit == 0) null else sizeLimit,
                timeLimit = timeLimit,
                derefAliases = derefAliases,
                returnAttributeValues = returnAttributeValues
            )
            
            // Prints the raw option values, so sizeLimit shows 0 even though SearchOptions
            // received null.
            if (isDebugEnabled) {
                println("Connecting to LDAP server $host:$effectivePort using $protocol...")
                println("Using base DN: $effectiveBaseDn")
                println("Search filter: $filter")
                println("Scope: $scope")
                println("Size limit: $sizeLimit")
                timeLimit?.let { println("Time limit: ${it}s") }
                derefAliases?.let { println("Deref aliases: $it") }
                returnAttributeValues?.let { println("Return values: $it") }
                if (useGematikBaseDn) {
                    println("Using Gematik base DN (legacy mode)")
                }
                println()
                
                // Display fingerprint verification settings
                if (serverFingerprint != null) {
                    println("Server certificate fingerprint verification: ENABLED")
                    println("Expected fingerprint: $serverFingerprint")
                } else {
                    println("Server certificate fingerprint verification: DISABLED")
                }
                println()
            }
            
            // Perform the LDAP search
            val results = LdapSearcher.searchLdap(
                host = host,
                port = effectivePort,
                keystore = keystore,
                keystorePassword = keystorePassword,
                searchOptions = searchOptions,
                baseDn = effectiveBaseDn,
                verifyServerIdentity = verifyServerIdentity,
                expectedFingerprint = serverFingerprint,
                saslExternal = saslExternal
            )
            
            // Output results in requested format
            when (outputFormat.uppercase()) {
                "JSON" -> outputJson(results)
                "TABLE" -> outputTable(results)
                "CSV" -> outputCsv(results)
                else -> {
                    // This branch is reached only after the search has already run, so the query
                    // is sent even though nothing is printed.
                    System.err.println("Unsupported output format: $outputFormat")
                    return 1
                }
            }
            
            if (isDebugEnabled) {
                println("\nSearch completed. Found ${results.size} entries.")
            }
            return 0
            
        } catch (e: Exception) {
            // Goes to stderr, keeping stdout limited to result output.
            System.err.println(ErrorHandlerUtils.formatErrorMessage(e, "LDAP search failed"))
            if (isDebugEnabled) {
                e.printStackTrace()
            }
            return 1
        }
    }
    
    /**
     * Builds the JSON text by hand and uses the mapper only to quote and escape single strings.
     * List values become arrays of their elements' string forms, and any other value becomes one
     * string. For example, a key "mail" with ["a","b"] prints as "mail": ["a", "b"].
     */
    private fun outputJson(results: List<AddressBookEntry>) {
        println("{")
        println("  \"searchEntries\": [")
        results.forEachIndexed { index, entry ->
            println("    {")
            println("      \"dn\": ${mapper.writeValueAsString(entry.dn)},")
            // Attributes appear in the map's iteration order. An entry with no attributes prints
            // "dn" with a trailing comma and no member after it.
            entry.attributes.entries.forEachIndexed { attrIndex, (key, value) ->
                val valueStr = when (value) {
                    is List<*> -> "[${value.joinToString(", ") { mapper.writeValueAsString("$it") }}]"
                    else -> mapper.writeValueAsString("$value")
                }
                // A comma follows every attribute except the last. With three attributes, indexes
                // 0 and 1 get one and index 2 does not.
                val comma = if (attrIndex < entry.attributes.size - 1) "," else ""
                println("        ${mapper.writeValueAsString(key)}: $valueStr$comma")
            }
            // The same last-element rule applies to entries, so an empty result prints an empty
            // searchEntries array.
            val comma = if (index < results.size - 1) "," else ""
            println("    }$comma")
        }
        println("  ]")
        println("}")
    }
    
    /**
     * Rows are tab-separated and cut to fixed widths, with "..." always appended even when nothing
     * was cut.
     */
    private fun outputTable(results: List<AddressBookEntry>) {
        if (results.isEmpty()) {
            println("No entries found.")
            return
        }
        
        // Simple table output
        println("DN\t\tMails\t\tAttributes")
        println("-".repeat(80))
        results.forEach { entry ->
            val mailsStr = entry.mails.joinToString(", ")
            // Shows only the first three attributes in map order, using each value's toString
            // form.
            val attrsStr = entry.attributes.entries.take(3).joinToString(", ") { "${it.key}=${it.value}" }
            // A 50-character DN prints as its first 30 characters plus "...".
            println("${entry.dn.take(30)}...\t${mailsStr.take(20)}...\t${attrsStr.take(30)}...")
        }
    }
    
    /**
     * The header is printed even when there are no results.
     */
    private fun outputCsv(results: List<AddressBookEntry>) {
        println("DN,Mails,AttributeCount")
        // Mail addresses are joined with ";" so they stay in one field. The attribute count is an
        // unquoted number, since it cannot contain a comma or quote.
        results.forEach { entry ->
            val mailsStr = entry.mails.joinToString(";")
            // A quote inside a field is doubled, as CSV escapes it
            println("\"${entry.dn.replace("\"", "\"\"")}\",\"${mailsStr.replace("\"", "\"\"")}\",${entry.attributes.size}")
        }
    }
}
