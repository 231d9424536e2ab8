package com.minetor.doctocrypt.operations.keys

import com.minetor.doctocrypt.dtos.keys.KeyPairResult
import com.minetor.doctocrypt.dtos.keys.PrivateKeyResult
import com.minetor.doctocrypt.dtos.keys.PublicKeyResult
import com.minetor.doctocrypt.parsers.PEMKeyParser

import java.security.KeyPairGenerator
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Centralized JWK key store and utility service for EC keys.
 * Consolidates key generation, loading, conversion, and formatting functionality.
 */
public class JWKKeyStore {
    
    public companion object {
        
        /**
         * Registers the provider once per class load so the "BC" lookups below resolve; the check
         * avoids adding a second provider instance.
         */
        init {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }
        
        /**
         * Generates a new EC private key for the specified curve.
         * @param curveName The JWK curve name
         * @return PrivateKeyResult containing the private key
         */
        public fun generatePrivateKey(curveName: String): PrivateKeyResult {
            // Repeated here because a caller may remove the provider after the companion
            // initializer ran; getInstance with "BC" would then throw NoSuchProviderException.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
            
            val keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC")
            // The JWK curve name differs from the name the provider's ECGenParameterSpec expects,
            // so it is mapped before initializing.
            val bcCurveName = JWKCurveMapper.mapJwkCurveToBouncyCastle(curveName)
            keyPairGenerator.initialize(ECGenParameterSpec(bcCurveName))
            
            val keyPair = keyPairGenerator.generateKeyPair()
            // Casts hold because the generator was requested for "EC"; any other key type would be
            // a ClassCastException.
            val privateKey = keyPair.private as ECPrivateKey
            val publicKey = keyPair.public as ECPublicKey
            // The key is round-tripped through a JWK so generated and loaded keys come out of the
            // same conversion path.
            val jwk = JWKFactory.createPrivateJWK(privateKey, publicKey, curveName)
            
            return PrivateKeyResult(JWKFactory.convertJwkToPrivateKey(jwk))
        }
        
        /**
         * Loads a key pair from X.509 certificate and private key PEM strings.
         * @param x509CertificatePem The X.509 certificate in PEM format
         * @param privateKeyPem The private key in PEM format
         * @return KeyPairResult containing both public and private keys
         */
        public fun loadKeyPair(x509CertificatePem: String, privateKeyPem: String): KeyPairResult {
            // Parsing below may rely on the provider, so it is ensured before any PEM is read.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
            
            val publicKey = PEMKeyParser.parsePublicKeyFromCertificate(x509CertificatePem)
            val privateKey = PEMKeyParser.parsePrivateKey(privateKeyPem)
            
            // The curve is taken from the private key and also used for the certificate's public
            // key; the two are not checked against each other.
            val curveName = JWKCurveMapper.getCurveName(privateKey)
            
            val publicJWK = JWKFactory.createPublicJWK(publicKey, curveName)
            val privateJWK = JWKFactory.createPrivateJWK(privateKey, publicKey, curveName)
            
            return KeyPairResult(
                JWKFactory.convertJwkToPublicKey(publicJWK),
                JWKFactory.convertJwkToPrivateKey(privateJWK)
            )
        }
        
        /**
         * Loads a public key from X.509 certificate PEM string.
         * @param x509CertificatePem The X.509 certificate in PEM format
         * @return PublicKeyResult containing the public key
         */
        public fun loadPublicKey(x509CertificatePem: String): PublicKeyResult {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
            
            val publicKey = PEMKeyParser.parsePublicKeyFromCertificate(x509CertificatePem)
            // Only the certificate's key is available here, so the curve is derived from it.
            val curveName = JWKCurveMapper.getCurveName(publicKey)
            val jwk = JWKFactory.createPublicJWK(publicKey, curveName)
            
            return PublicKeyResult(JWKFactory.convertJwkToPublicKey(jwk))
        }
        
        /**
         * Loads a key pair and returns it as a formatted string.
         * @param x509CertificatePem The X.509 certificate in PEM format
         * @param privateKeyPem The private key in PEM format
         * @param format The output format
         * @return Formatted string representation of the key pair
         */
        public fun loadKeyPairAsFormattedString(x509CertificatePem: String, privateKeyPem: String, format: String = "cli"): String {
            // Any parse failure from loadKeyPair propagates; the format string is passed through
            // untouched, defaulting to "cli".
            val result = loadKeyPair(x509CertificatePem, privateKeyPem)
            return JWKFormatter.formatKeyPair(result, format)
        }
    }
}
