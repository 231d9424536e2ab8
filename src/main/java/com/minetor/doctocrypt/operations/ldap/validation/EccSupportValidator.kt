package com.minetor.doctocrypt.operations.ldap.validation

import com.minetor.doctocrypt.operations.ldap.ssl.EccConfiguration
import java.security.Security
import javax.net.ssl.SSLContext

/**
 * Validates ECC support capabilities in the current JVM environment
 */
class EccSupportValidator(
    private val eccConfiguration: EccConfiguration
) {

    /**
     * Validates ECC capabilities and returns a detailed report
     */
    fun validateEccSupport(): Map<String, Any> {
        // Keys are added in order, so after a failure the map still holds those set before it,
        // next to "error".
        val supportInfo = mutableMapOf<String, Any>()

        // Any exception ends the run at the failing step, and the summary is not printed.
        try {
            // Check BC-JSSE availability
            supportInfo["bcjsse_available"] = eccConfiguration.isBrainpoolSupported

            // Get available security providers
            addProviderInfo(supportInfo)

            // Check SSL context creation
            addSslContextInfo(supportInfo)

            // Get supported cipher suites
            addCipherSuiteInfo(supportInfo)

            // System property checks
            addSystemPropertyInfo(supportInfo)

            printValidationSummary(supportInfo)

        } catch (e: Exception) {
            // e.message may be null, which yields "Validation failed: null".
            supportInfo["error"] = "Validation failed: ${e.message}"
            System.err.println("ECC validation error: ${e.message}")
        }

        return supportInfo
    }

    /**
     * Add security provider information
     */
    private fun addProviderInfo(supportInfo: MutableMap<String, Any>) {
        val providers = Security.getProviders()
        // One entry per registered provider, in the JVM's preference order.
        supportInfo["security_providers"] = providers.map { "${it.name} v${it.version}" }
    }

    /**
     * Add SSL context information
     */
    private fun addSslContextInfo(supportInfo: MutableMap<String, Any>) {
        val sslContext = createTestSSLContext()
        supportInfo["ssl_context_provider"] = sslContext.provider.name
    }

    /**
     * Add cipher suite information
     */
    private fun addCipherSuiteInfo(supportInfo: MutableMap<String, Any>) {
        // Builds and initialises its own context rather than reusing the one from
        // addSslContextInfo.
        val sslContext = createTestSSLContext()
        val supportedCiphers = sslContext.createSSLEngine().supportedCipherSuites
        // Substring match, so ECDHE suites count too, since "ECDHE" contains "ECDH".
        val eccCiphers = supportedCiphers.filter { it.contains("ECDH") || it.contains("ECDSA") }
        // Only the first 10 names go into the report; the count below is the full number.
        supportInfo["ecc_cipher_suites"] = eccCiphers.take(10)
        supportInfo["total_ecc_ciphers"] = eccCiphers.size
    }

    /**
     * Add system property information
     */
    private fun addSystemPropertyInfo(supportInfo: MutableMap<String, Any>) {
        supportInfo["named_groups_property"] = System.getProperty("jdk.tls.namedGroups")
        supportInfo["cipher_suites_property"] = System.getProperty("https.cipherSuites")
    }

    /**
     * Create test SSL context with appropriate provider
     */
    private fun createTestSSLContext(): SSLContext {
        val sslContext = if (eccConfiguration.isBrainpoolSupported) {
            try {
                // If BCJSSE is not registered or cannot supply TLS, the default provider answers,
                // and ssl_context_provider shows which one did.
                SSLContext.getInstance("TLS", "BCJSSE")
            } catch (e: Exception) {
                SSLContext.getInstance("TLS")
            }
        } else {
            SSLContext.getInstance("TLS")
        }
        // Engines can only be made from an initialised context; no key or trust managers are needed.
        sslContext.init(null, null, null)
        return sslContext
    }

    /**
     * Print validation summary, on stderr, so that a caller's report on stdout stays apart
     */
    private fun printValidationSummary(supportInfo: Map<String, Any>) {
        System.err.println("ECC Support Validation:")
        System.err.println("- BCJSSE Available: ${supportInfo["bcjsse_available"]}")
        System.err.println("- SSL Provider: ${supportInfo["ssl_context_provider"]}")
        System.err.println("- ECC Cipher Suites: ${supportInfo["total_ecc_ciphers"]} available")
        System.err.println("- Named Groups: ${supportInfo["named_groups_property"]}")
        // Reflects only the configuration flag, not which provider createTestSSLContext actually
        // obtained.
        System.err.println("- Brainpool Status: ${if (eccConfiguration.isBrainpoolSupported) "FULL SUPPORT" else "ENHANCED FALLBACK"}")
    }
}
