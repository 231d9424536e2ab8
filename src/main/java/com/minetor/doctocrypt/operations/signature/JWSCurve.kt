package com.minetor.doctocrypt.operations.signature

import java.security.PublicKey
import java.security.interfaces.ECPublicKey

/**
 * Validates elliptic curve parameters for JWS operations.
 * Ensures that public keys use the expected curves.
 */
object JWSCurve {

    /**
     * Brainpool P256r1 curve validation constants
     * These are part of the brainpoolP256r1 curve specification
     */
    private const val BRAINPOOL_P256R1_CURVE_A = "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9"
    private const val BRAINPOOL_P256R1_FIELD_SIZE = 256

    /**
     * Validates that a public key uses the brainpoolP256r1 curve.
     *
     * @param publicKey The public key to validate
     * @throws IllegalArgumentException if the key doesn't use the expected curve
     */
    fun validateBrainpoolCurve(publicKey: PublicKey) {
        // Verify the key is an EC key
        if (publicKey !is ECPublicKey) {
            // Checked first, since params below exists only on ECPublicKey.
            throw IllegalArgumentException("Public key is not an EC key")
        }

        // Check field size matches Brainpool P-256r1 (256 bits)
        val ecParams = publicKey.params
        // Checked before parameter a, so keys on curves of other sizes get the size message.
        val fieldSize = ecParams.curve.field.fieldSize
        if (fieldSize != BRAINPOOL_P256R1_FIELD_SIZE) {
            throw IllegalArgumentException(
                "Unsupported EC curve field size: $fieldSize bits. " +
                "Expected ${BRAINPOOL_P256R1_FIELD_SIZE} bits for brainpoolP256r1"
            )
        }

        // Verify curve parameter 'a' matches Brainpool P-256r1 specification
        val curveA = ecParams.curve.a.toString(16).uppercase()
        // toString(16) gives lower case without leading zeros, hence uppercase() before matching;
        // contains means the constant only has to appear within the hex of a.
        if (!curveA.contains(BRAINPOOL_P256R1_CURVE_A)) {
            throw IllegalArgumentException(
                "Public key uses wrong curve for BP256R1 algorithm. " +
                "Expected brainpoolP256r1 curve."
            )
        }
    }
}
