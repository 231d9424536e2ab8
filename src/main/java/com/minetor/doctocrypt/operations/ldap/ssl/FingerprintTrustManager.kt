/*
 * Pins a server by the SHA-256 hash of its leaf certificate. checkServerTrusted compares only
 * chain[0] against the expected value, while the optional fallback serves client checks and the
 * accepted issuers list.
 */
package com.minetor.doctocrypt.operations.ldap.ssl

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class FingerprintTrustManager(
    private val expectedFingerprint: String,
    private val fallbackTrustManager: X509TrustManager? = null
) : X509TrustManager {
    
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Client certificate checking delegated to fallback
        fallbackTrustManager?.checkClientTrusted(chain, authType)
    }
    
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (chain.isEmpty()) {
            throw CertificateException("Empty certificate chain")
        }
        
        val serverCert = chain[0]
        val actualFingerprint = calculateFingerprint(serverCert)
        
        val normalizedActual = normalizeFingerprint(actualFingerprint)
        val normalizedExpected = normalizeFingerprint(expectedFingerprint)
        
        if (normalizedActual != normalizedExpected) {
            throw CertificateException("Server certificate fingerprint mismatch")
        }
    }
    
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return fallbackTrustManager?.acceptedIssuers ?: arrayOf()
    }
    
    companion object {
        fun calculateFingerprint(cert: X509Certificate): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val fingerprint = digest.digest(cert.encoded)
            // Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, so
            // 32 bytes give 95 characters such as "ab:01:...".
            return fingerprint.joinToString(":") { "%02x".format(it) }
        }

        fun normalizeFingerprint(fingerprint: String): String {
            // Lets "AB:01" and "ab01" compare equal; other separators such as spaces are not
            // removed.
            return fingerprint.replace(":", "").lowercase()
        }
    }
}
