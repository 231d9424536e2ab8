package com.minetor.doctocrypt.operations.signature

import com.minetor.doctocrypt.dtos.signature.VerificationResult
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.util.Base64

/**
 * Verifies ECDSA signatures with the SHA256 hash algorithm against the public key of an X.509 certificate.
 *
 * This class supports:
 * - ECDSA signatures using EC keys with a 256-bit field (brainpoolP256r1)
 * - X.509 certificates as key material source
 * - SHA256 hash algorithm
 *
 * Non-EC keys and EC keys with another field size are rejected.
 */
object JWKSignatureVerifier {

    private const val SUPPORTED_KEY_TYPE = "EC"
    private const val SUPPORTED_CURVE = "brainpoolP256r1"

    /**
     * Runs once, on first use of this object; the getInstance calls that name the BC provider fail
     * without it.
     */
    init {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Verifies an ECDSA signature using the public key from an X.509 certificate
     *
     * @param payload The data that was signed
     * @param signatureValue The signature bytes
     * @param rawSignerCertificate Base64-encoded X.509 certificate containing the public key
     * @param subject Human-readable description of what's being verified (for error messages)
     * @return VerificationResult containing details about the verification
     * @throws Exception If verification encounters unexpected errors
     */
    fun verify(
        payload: ByteArray,
        signatureValue: ByteArray,
        rawSignerCertificate: String,
        subject: String
    ): VerificationResult {
        try {
            // Standard Base64 alphabet only; PEM armour or URL-safe input fails here and is
            // reported through the wrapper below.
            val certificateBytes = Base64.getDecoder().decode(rawSignerCertificate)
            val certificate = parseCertificate(certificateBytes)
            val publicKey = certificate.publicKey

            validatePublicKey(publicKey)
            // The signature must already be DER-encoded; unlike JWSVerifier, no P1363 conversion
            // happens here.
            val signature = Signature.getInstance("SHA256withECDSA", BouncyCastleProvider.PROVIDER_NAME)
            signature.initVerify(publicKey)
            signature.update(payload)

            // A malformed signature encoding becomes isValid = false, so the caller gets a failed
            // result instead of the "Invalid ..." error.
            val isValid = try {
                signature.verify(signatureValue)
            } catch (e: SignatureException) {
                false
            }

            val subjectDN = certificate.subjectX500Principal.name

            return VerificationResult(
                isValid = isValid,
                algorithm = "ECDSA",
                curve = SUPPORTED_CURVE,
                hashAlgorithm = "SHA256",
                certificateSubject = subjectDN,
                payloadSize = payload.size,
                signatureSize = signatureValue.size
            )
        } catch (error: Exception) {
            // Every failure, including certificate parsing and key checks, is rewrapped with the
            // subject; the cause is kept.
            throw Exception("Invalid $subject signature: ${error.message}", error)
        }
    }

    /**
     * Parses an X.509 certificate from byte array
     *
     * @param certificateBytes The certificate bytes
     * @return X509Certificate instance
     * @throws Exception If certificate parsing fails
     */
    private fun parseCertificate(certificateBytes: ByteArray): X509Certificate {
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME)
            val inputStream = ByteArrayInputStream(certificateBytes)
            return certificateFactory.generateCertificate(inputStream) as X509Certificate
        } catch (error: Exception) {
            throw Exception("Failed to parse X.509 certificate: ${error.message}", error)
        }
    }

    /**
     * Validates that the public key is an EC key with a 256-bit curve field
     *
     * @param publicKey The public key to validate
     * @throws Exception If the key is not an EC key or has another field size
     */
    private fun validatePublicKey(publicKey: PublicKey) {
        val algorithm = publicKey.algorithm
        // Rejects RSA, DSA and other non-EC keys before any curve is inspected.
        if (algorithm != SUPPORTED_KEY_TYPE) {
            throw Exception("Unsupported public key algorithm: $algorithm. Only brainpoolP256r1 curve is supported")
        }

        if (publicKey is ECPublicKey) {
            val ecParams = publicKey.params
            // Only the field size is checked, so any EC curve with a 256-bit field passes; the
            // curve in the result is always SUPPORTED_CURVE, not read from the key.
            val fieldSize = ecParams.curve.field.fieldSize
            if (fieldSize != 256) {
                throw Exception("Unsupported EC curve field size: $fieldSize bits. Only brainpoolP256r1 curve is supported")
            }
        } else {
            throw Exception("Public key is not an EC key")
        }
    }
}
