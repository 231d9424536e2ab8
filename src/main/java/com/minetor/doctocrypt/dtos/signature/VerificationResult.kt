/*
 * Carries a validity flag plus the algorithm, curve, hash, certificate subject and byte sizes of a
 * verification.
 */
package com.minetor.doctocrypt.dtos.signature

data class VerificationResult(
    val isValid: Boolean,
    val algorithm: String,
    val curve: String,
    val hashAlgorithm: String,
    val certificateSubject: String,
    val payloadSize: Int,
    val signatureSize: Int,
)
