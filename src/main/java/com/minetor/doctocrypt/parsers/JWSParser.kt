package com.minetor.doctocrypt.parsers

import com.minetor.doctocrypt.dtos.signature.JWSHeader
import com.minetor.doctocrypt.dtos.signature.JWSParts
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Parser for JSON Web Signature (JWS) compact serialization.
 *
 * Parses JWS strings in the format: header.payload.signature
 */
object JWSParser {
    private val objectMapper = ObjectMapper().registerKotlinModule()

    /**
     * Parse a JWS token from compact serialization.
     *
     * @param jws The JWS string in format: header.payload.signature
     * @return JWSParts containing the decoded components
     */
    fun parseJWS(jws: String): JWSParts {
        // Empty segments survive split, so a detached payload "h..s" gives three parts with an
        // empty payload.
        val parts = jws.split(".")
        require(parts.size == 3) { "Invalid JWS format: expected 3 parts, got ${parts.size}" }

        // header and payloadAsBase64Url are kept as received because the signing input is
        // rebuilt from these exact strings.
        return JWSParts(
            header = parts[0],
            payloadAsBase64Url = parts[1],
            payload = Base64.getUrlDecoder().decode(parts[1]),
            signature = Base64.getUrlDecoder().decode(parts[2])
        )
    }

    /**
     * Parse JWS header from base64url encoded string.
     */
    fun parseHeader(headerB64: String): JWSHeader {
        // Decoding errors are raised here, outside the try, as the decoder's own
        // IllegalArgumentException.
        val headerBytes = Base64.getUrlDecoder().decode(headerB64)
        val headerJson = String(headerBytes, StandardCharsets.UTF_8)
        return try {
            // The Kotlin module allows Jackson to fill JWSHeader through its constructor.
            objectMapper.readValue(headerJson, JWSHeader::class.java)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to parse JWS header: ${e.message}", e)
        }
    }
}
