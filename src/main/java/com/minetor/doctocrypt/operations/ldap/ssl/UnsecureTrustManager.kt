package com.minetor.doctocrypt.operations.ldap.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trust manager that accepts any certificate without verification.
 * WARNING: This should only be used in controlled environments where the security risk is acceptable.
 */
class UnsecureTrustManager : X509TrustManager {
    
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Do nothing - accept any client certificate
    }
    
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Do nothing - accept any server certificate
    }
    
    /**
     * Both check methods return without throwing for any chain, including null, and no issuers are
     * listed.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
