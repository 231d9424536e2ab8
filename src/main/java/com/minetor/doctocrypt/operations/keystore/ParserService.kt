/*
 * Turns Base64-wrapped PEM text into Java key and certificate objects: each input is first
 * Base64-decoded to UTF-8 PEM text, then read by Bouncy Castle's PEM parser for keys or by the JDK
 * X.509 factory for certificates.
 */
package com.minetor.doctocrypt.operations.keystore

import java.io.ByteArrayInputStream
import java.io.StringReader
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

public object ParserService {
    @JvmStatic
    public fun parsePrivateKey(key: String): PrivateKey {
        val privateKeyPem = Base64.getDecoder().decode(key.toByteArray()).toString(Charsets.UTF_8)
        val pemParser = PEMParser(StringReader(privateKeyPem))
        val converter = JcaPEMKeyConverter()
        val obj = pemParser.readObject()

        // A PEMKeyPair comes from traditional key blocks holding both halves, and a PrivateKeyInfo
        // from PKCS#8 blocks; anything else, including null when no PEM object is found, is
        // rejected.
        val privateKey = when (obj) {
            is PEMKeyPair -> converter.getPrivateKey(obj.privateKeyInfo)
            is PrivateKeyInfo -> converter.getPrivateKey(obj)
            else -> throw IllegalArgumentException("Unknown private key format")
        }

        pemParser.close()
        return privateKey
    }

    @JvmStatic
    public fun parseCertificate(certificate: String): X509Certificate {
        val certificatePem = Base64.getDecoder().decode(certificate.toByteArray()).toString(Charsets.UTF_8)
        val certFactory = CertificateFactory.getInstance("X.509")
        // A parsed certificate that is not an X509Certificate ends in CertificateException.
        return certFactory.generateCertificate(
            ByteArrayInputStream(certificatePem.toByteArray())
        ) as? X509Certificate ?: throw CertificateException("Failed to parse certificate")
    }
}
