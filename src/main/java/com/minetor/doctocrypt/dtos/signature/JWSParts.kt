package com.minetor.doctocrypt.dtos.signature

/**
 * JWS means JSON Web Signature
 * JWE means JSON Web Encryption
 */
data class JWSParts(
        val header: String,
        val payloadAsBase64Url: String,
        val payload: ByteArray,
        val signature: ByteArray
)
