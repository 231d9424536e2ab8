/*
 * Accepts a server certificate chain only if one of its certificates has a SHA-256 fingerprint
 * equal to a fixed pinned value, and accepts client chains without any check. All three server
 * overloads use the same loop, so plain, socket-based and engine-based handshakes follow the same
 * rule.
 */
package com.minetor.doctocrypt.operations.fetch

import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

class NoValidationTrustManager : X509ExtendedTrustManager() {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Client certificates are not checked
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {
        // Client certificates are not checked
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {
        // Client certificates are not checked
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Any certificate in the chain can match, not only the leaf. A null or empty chain skips
        // the loop and is rejected by the throw below.
        chain?.forEach { cert ->
            if (getSha256Fingerprint(cert) ==  "the pinned fingerprint sha256") {
                return
            }
        }
        throw CertificateException("Server certificate does not match the pinned fingerprint")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {
        chain?.forEach { cert ->
            if (getSha256Fingerprint(cert) ==  "the pinned fingerprint sha256") {
                return
            }
        }
        throw CertificateException("Server certificate does not match the pinned fingerprint")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {
        chain?.forEach { cert ->
            if (getSha256Fingerprint(cert) ==  "the pinned fingerprint sha256") {
                return
            }
        }
        throw CertificateException("Server certificate does not match the pinned fingerprint")
    }

    /**
     * No issuers are reported as accepted.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    private fun getSha256Fingerprint(cert: X509Certificate): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The hash covers the whole DER-encoded certificate, so a reissued certificate with the
        // same key gets a different fingerprint.
        val fingerprint = md.digest(cert.encoded)
        // Each of the 32 digest bytes becomes two lowercase hex digits with no separators, and
        // negative bytes print unsigned, so -1 gives "ff". Because the comparison is exact, the
        // pinned value must be 64 lowercase characters with no colons.
        return fingerprint.joinToString("") {
                eachByte -> "%02x".format(eachByte)
        }
    }
}
