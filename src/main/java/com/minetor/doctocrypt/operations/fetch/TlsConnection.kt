/*
 * Holds a client PKCS#12 keystore and its password, and builds the TLS configuration from them
 * through TlsConfigurationManager only on first use. Loading the class runs a one-time static step
 * first. That step turns off JDK and BouncyCastle logging, sets PKIX as the key manager algorithm
 * and puts the BouncyCastle providers first, which context creation relies on.
 */
package com.minetor.doctocrypt.operations.fetch

import java.security.Security
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.Logger
import javax.net.ssl.SSLContext
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider

data class TlsConnection(
    private val clientKeystorePassword: String,
    private val clientKeyStore: ByteArray,
) {

    private val tlsConfigurationManager = TlsConfigurationManager()

    /**
     * Kotlin's default lazy is synchronized and caches only a success, so a failed build is
     * retried on the next access.
     */
    private val tlsConfig by lazy {
        tlsConfigurationManager.createTlsConfiguration(clientKeyStore, clientKeystorePassword)
    }

    @Throws(TlsException::class)
    fun getSSLContext(): SSLContext =
        try {
            tlsConfig.sslContext
        } catch (e: Exception) {
            // A TlsException from the build is wrapped again, giving messages like "Failed to get
            // SSL context: Failed to create TLS configuration: ...".
            throw TlsException("Failed to get SSL context: ${e.message}", e)
        }

    /** The cipher suites chosen for the client key, to be offered in the handshake. */
    fun getCipherSuites(): Array<String> = tlsConfig.cipherSuites

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TlsConnection

        if (clientKeystorePassword != other.clientKeystorePassword) return false
        // Keystore bytes are compared by content, because ByteArray equality would otherwise be by
        // identity.
        if (!clientKeyStore.contentEquals(other.clientKeyStore)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientKeystorePassword.hashCode()
        result = 31 * result + clientKeyStore.contentHashCode()
        return result
    }

    companion object {
        init {
            silenceLibraryLogs()

            Security.setProperty("ssl.KeyManagerFactory.algorithm", "PKIX")
            // insertProviderAt does nothing for a provider that is already installed, so each one
            // is removed first to force it into the given position.
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
            Security.removeProvider("BCJSSE")
            Security.insertProviderAt(BouncyCastleJsseProvider(), 2)
        }

        private fun silenceLibraryLogs() {
            val logManager = LogManager.getLogManager()
            // The reset applies to the whole JVM and removes handlers from every logger, not only
            // the ones listed below.
            logManager.reset()

            Logger.getGlobal().level = Level.OFF

            listOf(
                "org.bouncycastle",
                "org.bouncycastle.jsse",
                "org.bouncycastle.tls",
                "jdk.internal.httpclient",
                "java.net.http",
                "javax.net.ssl",
                "sun.security.ssl",
                "sun.security.provider",
                "java.security",
            ).forEach { logger ->
                Logger.getLogger(logger).level = Level.OFF
            }

            Logger.getLogger("").handlers.forEach { handler ->
                handler.level = Level.OFF
            }
        }
    }
}
