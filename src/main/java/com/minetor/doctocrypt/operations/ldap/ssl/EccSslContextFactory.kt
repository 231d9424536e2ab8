/*
 * Builds an SSLContext from a PKCS12 keystore and password that arrive as base64url text, and
 * picks trust managers by the caller's choice. The steps run in this order: decode, load the
 * keystore, build key managers, build trust managers, then create the context. Each factory uses
 * the BCJSSE provider when EccConfiguration reports it loaded, otherwise the platform default.
 */
package com.minetor.doctocrypt.operations.ldap.ssl

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class EccSslContextFactory(private val eccConfiguration: EccConfiguration) {

    fun createSSLContext(
        keystore: String,
        keystorePassword: String
    ): SSLContext {
        // The short form checks the server against the provider's default trust store, with no
        // pinned fingerprint.
        return createSSLContext(keystore, keystorePassword, verifyServerIdentity = true, expectedFingerprint = null)
    }

    fun createSSLContext(
        keystore: String,
        keystorePassword: String,
        verifyServerIdentity: Boolean,
        expectedFingerprint: String?
    ): SSLContext {
        // The password is base64url of UTF-8 text; for example "c2VjcmV0" decodes to "secret".
        // Invalid base64 makes the decoder throw IllegalArgumentException.
        val keystorePasswordDecoded = String(Base64.getUrlDecoder().decode(keystorePassword), charset = Charsets.UTF_8)
        
        val keyStore = loadKeystore(keystore, keystorePasswordDecoded)
        val keyManagerFactory = createKeyManagerFactory(keyStore, keystorePasswordDecoded)
        val trustManagers = createTrustManagers(verifyServerIdentity, expectedFingerprint)
        
        return createOptimalSSLContext(keyManagerFactory, trustManagers)
    }
    
    private fun loadKeystore(keystore: String, keystorePassword: String): KeyStore {
        val keyStore = KeyStore.getInstance("PKCS12", "BC")
        val keystoreInput: InputStream = ByteArrayInputStream(Base64.getUrlDecoder().decode(keystore))
        keyStore.load(keystoreInput, keystorePassword.toCharArray())
        return keyStore
    }
    
    private fun createKeyManagerFactory(keyStore: KeyStore, keystorePassword: String): KeyManagerFactory {
        val providerName = eccConfiguration.getProviderName()
        val kmf = if (providerName != null) {
            KeyManagerFactory.getInstance("PKIX", providerName)
        } else {
            KeyManagerFactory.getInstance("PKIX")
        }
        
        // The same password unlocks the private key entries, so they must share the keystore's
        // password.
        kmf.init(keyStore, keystorePassword.toCharArray())
        return kmf
    }
    
    private fun createTrustManagerFactory(): TrustManagerFactory {
        val providerName = eccConfiguration.getProviderName()
        val tmf = if (providerName != null) {
            TrustManagerFactory.getInstance("PKIX", providerName)
        } else {
            TrustManagerFactory.getInstance("PKIX")
        }
        
        // A null KeyStore makes the factory use its provider's default trust store.
        tmf.init(null as KeyStore?)
        return tmf
    }
    
    private fun createTrustManagers(verifyServerIdentity: Boolean, expectedFingerprint: String?): Array<TrustManager> {
        // There are three cases. With a fingerprint, a FingerprintTrustManager pins the server
        // certificate. Without one, the default PKIX managers apply. With verification off, a
        // single UnsecureTrustManager is used, whose checks do nothing.
        return if (verifyServerIdentity) {
            if (expectedFingerprint != null) {
                val expectedFingerprintDecoded = String(Base64.getUrlDecoder().decode(expectedFingerprint), charset = Charsets.UTF_8)
                // If the default trust manager cannot be built or is not an X509TrustManager, the
                // fingerprint manager gets null and then has no fallback for client checks or
                // accepted issuers.
                val defaultTrustManager = try {
                    createTrustManagerFactory().trustManagers.firstOrNull() as? X509TrustManager
                } catch (e: Exception) {
                    null
                }
                arrayOf(FingerprintTrustManager(expectedFingerprintDecoded, defaultTrustManager))
            } else {
                createTrustManagerFactory().trustManagers
            }
        } else {
            arrayOf<TrustManager>(UnsecureTrustManager())
        }
    }
    
    private fun createOptimalSSLContext(keyManagerFactory: KeyManagerFactory, trustManagers: Array<TrustManager>): SSLContext {
        val sslContext = if (eccConfiguration.getProviderName() != null) {
            SSLContext.getInstance(eccConfiguration.getSslAlgorithm(), eccConfiguration.getProviderName())
        } else {
            SSLContext.getInstance(eccConfiguration.getSslAlgorithm())
        }
        
        // A null SecureRandom lets the context use its default source of randomness.
        sslContext.init(keyManagerFactory.keyManagers, trustManagers, null)
        return sslContext
    }
}
