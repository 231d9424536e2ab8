/*
 * Builds the client TLS setup from a PKCS#12 keystore held in memory. The public key's algorithm
 * picks a fixed pair of ECDHE AES-GCM cipher suites. The same bytes and password are then loaded
 * into a key manager factory, which feeds a TLS context from the BCJSSE provider.
 * createTlsConfiguration runs this chain and returns the four results together in TlsConfig. Each
 * call also writes a JVM-wide named-groups property, and the context step needs BCJSSE to be
 * registered first, which TlsConnection does.
 */
package com.minetor.doctocrypt.operations.fetch

import com.minetor.doctocrypt.operations.keystore.P12Reader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.KeyManagementException
import java.security.cert.CertificateException
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal class TlsConfigurationManager {

    companion object {
        private const val EC_ALGORITHM = "EC"
        private const val RSA_ALGORITHM = "RSA"

        private val EC_CIPHER_SUITES = arrayOf(
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        )

        private val RSA_CIPHER_SUITES = arrayOf(
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        )
    }

    /**
     * Generated equals and hashCode would compare the array by identity, so both are written by
     * hand to compare its contents.
     */
    data class TlsConfig(
        val algorithm: String,
        val cipherSuites: Array<String>,
        val keyManagerFactory: KeyManagerFactory,
        val sslContext: SSLContext,
    ) {
        // Equality only considers the algorithm and the cipher suites
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TlsConfig

            if (algorithm != other.algorithm) return false
            if (!cipherSuites.contentEquals(other.cipherSuites)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = algorithm.hashCode()
            result = 31 * result + cipherSuites.contentHashCode()
            return result
        }
    }

    /**
     * This is a process-wide system property, so it limits the key exchange curves to these
     * Brainpool and NIST curves for every provider in the JVM that reads it, not just this
     * configuration.
     */
    fun setupTlsNamedGroups() {
        System.setProperty(
            "jdk.tls.namedGroups",
            "brainpoolP256r1, brainpoolP384r1, brainpoolP512r1, secp256r1, secp384r1, secp521r1",
        )
    }

    @Throws(TlsException::class, CertificateException::class, ConfigurationException::class)
    fun createTlsConfiguration(keyStore: ByteArray, keyStorePassword: String): TlsConfig {
        try {
            setupTlsNamedGroups()

            val p12KeyPair = P12Reader.getContentFromP12(keyStore, keyStorePassword)
            // The !! turns a null algorithm name into a NullPointerException, which the generic
            // catch below reports as TlsException.
            val algorithm = p12KeyPair.certificate.publicKey.algorithm!!
            val cipherSuites = getCipherSuitesForAlgorithm(algorithm)
            val keyManagerFactory = createKeyManagerFactory(keyStore, keyStorePassword)
            val sslContext = createSSLContext(keyManagerFactory)

            return TlsConfig(algorithm, cipherSuites, keyManagerFactory, sslContext)
        } catch (e: CertificateException) {
            throw java.security.cert.CertificateException("Certificate processing failed: ${e.message}", e)
        } catch (e: Exception) {
            // Any other failure, such as a missing provider or a wrong password, leaves as
            // TlsException with the original cause attached.
            throw TlsException("Failed to create TLS configuration: ${e.message}", e)
        }
    }

    private fun getCipherSuitesForAlgorithm(algorithm: String): Array<String> =
        when (algorithm.uppercase()) {
            EC_ALGORITHM -> EC_CIPHER_SUITES
            RSA_ALGORITHM -> RSA_CIPHER_SUITES
            else -> throw ConfigurationException("Algorithm $algorithm is not supported.")
        }

    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
    )
    private fun createKeyManagerFactory(keyStore: ByteArray, keystorePassword: String): KeyManagerFactory {
        // The default algorithm comes from the ssl.KeyManagerFactory.algorithm security property,
        // which TlsConnection sets to PKIX.
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        val ks = KeyStore.getInstance("pkcs12")
        val keyStoreStream: InputStream = ByteArrayInputStream(keyStore)
        ks.load(keyStoreStream, keystorePassword.toCharArray())
        keyStoreStream.close()
        // The store password also unlocks the private key, so a key protected by a different
        // password fails here with UnrecoverableKeyException.
        keyManagerFactory.init(ks, keystorePassword.toCharArray())
        return keyManagerFactory
    }

    @Throws(NoSuchAlgorithmException::class, KeyManagementException::class)
    private fun createSSLContext(keyManagerFactory: KeyManagerFactory): SSLContext {
        // Requests BCJSSE by name, so this throws NoSuchProviderException unless that provider has
        // been registered.
        val sslContext = SSLContext.getInstance("TLS", "BCJSSE")
        val keyManagers = keyManagerFactory.keyManagers
        // Server certificates are validated by the platform's default trust managers
        sslContext.init(keyManagers, null, null)
        return sslContext
    }
}
