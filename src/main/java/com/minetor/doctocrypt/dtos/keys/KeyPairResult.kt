/*
 * Pairs a public key with its matching private key as one returned value.
 */
package com.minetor.doctocrypt.dtos.keys

data class KeyPairResult(
    val `public`: PublicEncryptionKey,
    val `private`: PrivateEncryptionKey
)
