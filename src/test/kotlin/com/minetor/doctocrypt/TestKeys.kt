package com.minetor.doctocrypt

import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Keys and certificates made inside the tests, so no binary fixtures are needed. */
object TestKeys {
    /**
     * keyPair and certificate ask for the provider by the name "BC", which fails unless it is
     * registered. The check keeps it from being added twice.
     */
    init {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /** A new EC key pair on the curve of that provider name, e.g. "brainpoolP256r1" or "secp256r1". */
    fun keyPair(curve: String): KeyPair =
        KeyPairGenerator.getInstance("EC", "BC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    /**
     * A certificate for [keyPair] named CN=[name], signed by [issuerKey] under [issuerName]; self-signed
     * when no issuer is given. [ca] marks it as a CA certificate.
     */
    fun certificate(
        keyPair: KeyPair,
        name: String,
        issuerKey: KeyPair = keyPair,
        issuerName: String = name,
        ca: Boolean = false,
    ): X509Certificate {
        // The validity starts a minute before now, so a small clock difference does not make the
        // certificate not yet valid. It ends one day later: 86,400,000 ms is 24 h.
        val now = System.currentTimeMillis()
        // The issuer name comes before the subject name; the two are the same when the certificate
        // is self-signed.
        val builder = JcaX509v3CertificateBuilder(
            X500Name("CN=$issuerName"),
            BigInteger.valueOf(now),
            Date(now - 60_000),
            Date(now + 86_400_000),
            X500Name("CN=$name"),
            keyPair.public,
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        // The certificate is signed with the issuer's private key. SHA256withECDSA needs that key
        // to be an EC key.
        val signer = JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(issuerKey.private)
        return JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer))
    }

    /** The PEM text of a key or certificate. */
    fun pem(value: Any): String =
        StringWriter().also { writer -> JcaPEMWriter(writer).use { it.writeObject(value) } }.toString()
}
