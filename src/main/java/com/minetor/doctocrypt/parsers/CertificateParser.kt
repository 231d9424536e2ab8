package com.minetor.doctocrypt.parsers

import java.io.ByteArrayInputStream
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Parses X.509 certificates from binary DER format.
 */
object CertificateParser {
    /**
     * The provider is added only when absent, so loading several of these parser objects registers
     * Bouncy Castle once and later init blocks do nothing.
     */
    init {
        // Register Bouncy Castle provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Parse X.509 certificate from binary DER format.
     *
     * @param certificateBytes The certificate bytes in DER format
     * @return X509Certificate
     */
    fun parse(certificateBytes: ByteArray): X509Certificate {
        return try {
            // Naming the provider ties parsing to Bouncy Castle; this fails with a lookup error if
            // registration in init did not happen.
            val certFactory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME)
            certFactory.generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
        } catch (e: Exception) {
            // Every failure, including the cast to X509Certificate, is reported as
            // IllegalArgumentException with the cause kept.
            throw IllegalArgumentException("Failed to parse X.509 certificate: ${e.message}", e)
        }
    }
}
