package com.minetor.doctocrypt.parsers

import com.minetor.doctocrypt.dtos.jwe.JWEHeader
import com.minetor.doctocrypt.dtos.jwe.JWEParts
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Parser for JSON Web Encryption (JWE) compact serialization.
 *
 * Parses JWE strings in the format: header.encryptedKey.iv.ciphertext.tag
 */
object JWEParser {
    /**
     * The Kotlin module lets Jackson build JWEHeader through its Kotlin constructor, including
     * default and nullable parameters.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    /**
     * Parse a JWE token from compact serialization.
     *
     * @param jwe The JWE string in format: header.encryptedKey.iv.ciphertext.tag
     * @return JWEParts containing the decoded components
     */
    fun parseJWE(jwe: String): JWEParts {
        // split keeps empty segments, so "a..b.c.d" still gives 5 parts and an empty encryptedKey
        // decodes to a zero-length array.
        val parts = jwe.split(".")
        // A compact JWE always has five segments; a JWS with three is rejected here.
        require(parts.size == 5) { "Invalid JWE format: expected 5 parts, got ${parts.size}" }

        // The header stays encoded because it is used as the exact additional authenticated data
        // bytes; re-encoding it could change them.
        return JWEParts(
            header = parts[0],
            encryptedKey = Base64.getUrlDecoder().decode(parts[1]),
            iv = Base64.getUrlDecoder().decode(parts[2]),
            ciphertext = Base64.getUrlDecoder().decode(parts[3]),
            authTag = Base64.getUrlDecoder().decode(parts[4])
        )
    }

    /**
     * Parse JWE header from base64url encoded string.
     */
    fun parseHeader(headerB64: String): JWEHeader {
        // The URL decoder rejects standard Base64 characters '+' and '/' with
        // IllegalArgumentException, thrown before the try below.
        val headerBytes = Base64.getUrlDecoder().decode(headerB64)
        val headerJson = String(headerBytes, StandardCharsets.UTF_8)
        return try {
            objectMapper.readValue(headerJson, JWEHeader::class.java)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to parse JWE header: ${e.message}", e)
        }
    }
}
