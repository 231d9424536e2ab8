package com.minetor.doctocrypt.dtos.jwe

/**
 * Result object returned by JWE encryption operations.
 */
data class EncryptResult(
    val jweToken: String,
    val algorithm: String,
    val encryptionMethod: String,
    val keyId: String?,
    val originalPayload: String
)
