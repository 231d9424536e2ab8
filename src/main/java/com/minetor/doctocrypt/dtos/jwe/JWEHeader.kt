package com.minetor.doctocrypt.dtos.jwe

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Represents the JWE Protected Header.
 */
data class JWEHeader(
    @JsonProperty("alg") val algorithm: String,
    @JsonProperty("enc") val encryptionMethod: String,
    @JsonProperty("kid") val keyId: String?,
    @JsonProperty("cty") val contentType: String? = null, // Optional
    @JsonProperty("exp") val expiration: Long? = null, // Optional
)
