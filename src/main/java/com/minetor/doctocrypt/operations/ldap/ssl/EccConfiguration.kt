/*
 * Sets up JVM-wide TLS support for elliptic-curve keys once per process. The single instance is
 * built on the first getInstance call. It registers the Bouncy Castle provider, tries to load the
 * Bouncy Castle JSSE provider by reflection, and then writes system properties whose curve list
 * depends on whether that load worked. isBrainpoolSupported records the outcome, and
 * getProviderName turns it into the provider name that EccSslContextFactory asks for.
 */
package com.minetor.doctocrypt.operations.ldap.ssl

import java.security.Provider
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

class EccConfiguration {
    
    var isBrainpoolSupported: Boolean = false
        private set
    
    companion object {
        /**
         * Volatile so the double-checked lock in getInstance publishes a fully built instance to
         * other threads.
         */
        @Volatile
        private var instance: EccConfiguration? = null
        
        fun getInstance(): EccConfiguration {
            return instance ?: synchronized(this) {
                instance ?: EccConfiguration().also { instance = it }
            }
        }
    }
    
    init {
        initializeEccSupport()
    }
    
    private fun initializeEccSupport() {
        // Added only when absent, at position 1 so it is preferred over every provider already
        // registered.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
        
        configureBrainpoolSupport()
    }
    
    private fun configureBrainpoolSupport() {
        try {
            // Must run first, because configureSystemProperties reads the flag it sets. Any
            // exception here is logged, not thrown, so a failed setup still leaves an instance.
            tryLoadBcjsseProvider()
            configureSystemProperties()
            configureEccCipherSuites()
        } catch (e: Exception) {
            safeLog("Warning: Enhanced Brainpool configuration failed: ${e.message}")
        }
    }
    
    private fun tryLoadBcjsseProvider() {
        try {
            @Suppress("UNCHECKED_CAST")
            val bcjsseClass = Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider") as Class<Provider>
            val bcjsseProvider = bcjsseClass.getDeclaredConstructor().newInstance()
            // Appended at lowest preference; the flag turns true even if a provider with this name
            // was already installed.
            Security.addProvider(bcjsseProvider)
            isBrainpoolSupported = true
        } catch (e: Exception) {
            safeLog("BCJSSE provider not available, using enhanced fallback configuration: ${e.message}")
        }
    }
    
    private fun configureSystemProperties() {
        // Set supported named groups for SSL/TLS
        val namedGroups = if (isBrainpoolSupported) {
            "brainpoolP256r1,brainpoolP384r1,brainpoolP512r1,secp256r1,secp384r1,secp521r1"
        } else {
            "secp256r1,secp384r1,secp521r1"
        }
        
        System.setProperty("jdk.tls.namedGroups", namedGroups)
        System.setProperty("jdk.tls.ephemeralDHKeySize", "2048") 
        System.setProperty("jsse.enableSNIExtension", "true")
    }
    
    private fun configureEccCipherSuites() {
        // Set default ECC cipher suites
        val eccCipherSuites = listOf(
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256"
        )
        
        System.setProperty("https.cipherSuites", eccCipherSuites.joinToString(","))
    }
    
    fun getProviderName(): String? {
        return if (isBrainpoolSupported) "BCJSSE" else null
    }
    
    fun getSslAlgorithm(): String = "TLS"
    
    private fun safeLog(message: String) {
        try {
            System.out?.println(message)
        } catch (e: Exception) {
            // Ignore logging errors when System.out is not available
        }
    }
}
