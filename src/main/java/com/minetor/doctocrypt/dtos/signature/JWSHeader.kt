/*
 * Holds a JWS header; each field serializes under its short JSON name, for example algorithm as
 * alg, and only algorithm is required.
 */
package com.minetor.doctocrypt.dtos.signature

import com.fasterxml.jackson.annotation.JsonProperty

data class JWSHeader(
    @field:JsonProperty("alg")
    val algorithm: String,
    @field:JsonProperty("kid")
    val keyId: String? = null,
    @field:JsonProperty("typ")
    val type: String? = null,
    @field:JsonProperty("cty")
    val contentType: String? = null,
    @field:JsonProperty("jwk")
    val embeddedKey: String? = null,
    @field:JsonProperty("x5c")
    val x509CertificateChain: List<String>? = null
)
