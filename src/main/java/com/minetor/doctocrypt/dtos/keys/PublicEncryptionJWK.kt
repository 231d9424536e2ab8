/*
 * Holds a public key as read from JSON, with the same fields as the private JWK minus d.
 */
package com.minetor.doctocrypt.dtos.keys

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON properties are ignored rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PublicEncryptionJWK(
    val use: String,
    val kid: String,
    val kty: String,
    val crv: String,
    val x: String,
    val y: String,
    val x5t: String? = null,
    val x5c: List<String>? = null,
    val alg: String? = null,
)
