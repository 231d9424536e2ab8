/*
 * Holds a JWE's header as text and its other four segments as raw bytes.
 */
package com.minetor.doctocrypt.dtos.jwe

data class JWEParts(
    val header: String,
    val encryptedKey: ByteArray,
    val iv: ByteArray,
    val ciphertext: ByteArray,
    val authTag: ByteArray,
)
