package com.minetor.doctocrypt.dtos.jwe

/**
 * Result object returned by JWE decryption operations.
 */
data class DecryptResult(
    val payload: String,
    val algorithm: String,
    val encryptionMethod: String,
    val keyId: String?
)
