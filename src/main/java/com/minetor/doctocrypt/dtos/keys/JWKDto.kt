/*
 * Maps JWK JSON members one-to-one onto nullable properties, so any member may be absent; x5c
 * arrives as a list of strings.
 */
package com.minetor.doctocrypt.dtos.keys

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unrecognised JSON members are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class JWKDto(
    @JsonProperty("kty") val kty: String? = null,
    @JsonProperty("crv") val crv: String? = null,
    @JsonProperty("x") val x: String? = null,
    @JsonProperty("y") val y: String? = null,
    @JsonProperty("d") val d: String? = null,
    @JsonProperty("use") val use: String? = null,
    @JsonProperty("kid") val kid: String? = null,
    @JsonProperty("x5t") val x5t: String? = null,
    @JsonProperty("x5c") val x5c: List<String>? = null,
    @JsonProperty("alg") val alg: String? = null,
)
