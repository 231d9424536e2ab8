/*
 * Wraps a single private key as a returned value, without a public half.
 */
package com.minetor.doctocrypt.dtos.keys

data class PrivateKeyResult(
    val `private`: PrivateEncryptionKey
)
