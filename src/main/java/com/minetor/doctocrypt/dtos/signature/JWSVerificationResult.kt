/*
 * Bundles a checked JWS's payload text, parsed header, signature bytes and outcome.
 */
package com.minetor.doctocrypt.dtos.signature

data class JWSVerificationResult(
        val payload: String,
        val header: JWSHeader,
        val signature: ByteArray,
        val isValid: Boolean
)
