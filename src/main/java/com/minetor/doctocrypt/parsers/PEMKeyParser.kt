/*
 * Turns PEM text into EC keys through the Bouncy Castle provider. Each method reads only the first
 * PEM object, branches on its runtime type and converts it with a JcaPEMKeyConverter bound to that
 * provider, which the init block registers on first use of the object. Public keys come from a
 * certificate's SubjectPublicKeyInfo or a bare SubjectPublicKeyInfo; parsePublicKey also accepts a
 * key pair. Private keys come from a key pair or a PrivateKeyInfo. Other object types, and empty
 * input, end in IllegalArgumentException.
 */
package com.minetor.doctocrypt.parsers

import java.io.StringReader
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

/**
 * Parses keys and certificates in PEM format.
 */
object PEMKeyParser {
    /**
     * Runs once, when the object is first accessed, so the provider name that every converter
     * below asks for is registered; the null check keeps a second instance from being added.
     */
    init {
        // Register Bouncy Castle provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Parse a public key from PEM certificate format.
     */
    fun parsePublicKeyFromCertificate(certificatePem: String): ECPublicKey {
        val parser = PEMParser(StringReader(certificatePem))
        // readObject returns just the first PEM block, so any later blocks are ignored; empty
        // input yields null, which falls through to the else branch.
        val obj = parser.readObject()

        return when (obj) {
            is X509CertificateHolder -> {
                val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                // A non-EC key, such as RSA, fails on this cast with ClassCastException instead of
                // IllegalArgumentException.
                converter.getPublicKey(obj.subjectPublicKeyInfo) as ECPublicKey
            }

            is SubjectPublicKeyInfo -> {
                // Also handle SubjectPublicKeyInfo objects
                val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                converter.getPublicKey(obj) as ECPublicKey
            }

            else -> throw IllegalArgumentException("Invalid certificate format")
        }
    }

    /**
     * Parse a public key from PEM format.
     */
    fun parsePublicKey(publicKeyPem: String): ECPublicKey {
        val parser = PEMParser(StringReader(publicKeyPem))
        val obj = parser.readObject()


        return when (obj) {
            is X509CertificateHolder -> {
                // Handle certificates
                val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                converter.getPublicKey(obj.subjectPublicKeyInfo) as ECPublicKey
            }

            is SubjectPublicKeyInfo -> {
                // Also handle SubjectPublicKeyInfo objects
                val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                converter.getPublicKey(obj) as ECPublicKey
            }

            is PEMKeyPair -> {
                // Handle key pairs
                val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                // Only the public half of the parsed pair is returned; the private half is
                // dropped.
                converter.getKeyPair(obj).public as ECPublicKey
            }

            else -> throw IllegalArgumentException("Invalid public key format")
        }
    }

    /**
     * Parse a private key from PEM format.
     */
    fun parsePrivateKey(privateKeyPem: String): ECPrivateKey {
        val parser = PEMParser(StringReader(privateKeyPem))
        val obj = parser.readObject()
        // One converter serves both branches, because each of them converts with the same
        // provider.
        val converter = JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
        return when (obj) {
            is PEMKeyPair -> {
                converter.getKeyPair(obj).private as ECPrivateKey
            }

            is PrivateKeyInfo -> {
                converter.getPrivateKey(obj) as ECPrivateKey
            }

            else -> throw IllegalArgumentException("Invalid private key format")
        }
    }
}
