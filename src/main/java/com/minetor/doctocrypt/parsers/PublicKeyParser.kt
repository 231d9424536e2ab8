package com.minetor.doctocrypt.parsers

import java.security.PublicKey
import java.util.Base64

/**
 * Convenience object to parse public keys as Java PublicKey objects.
 * Supports multiple input formats: X.509 certificates, JWK, and x5c arrays.
 */
object PublicKeyParser {
    /**
     * Parse a public key from a certificate or JWK string.
     * The input can be a base64-encoded X.509 certificate or a JWK JSON string.
     *
     * @param tokenKey The public key as a certificate (base64) or JWK JSON
     * @return PublicKey
     *
     * # Example
     * ```
     * val publicKey = PublicKeyParser.parseFromTokenKey(tokenKey)
     * ```
     */
    fun parseFromTokenKey(tokenKey: String): PublicKey {
        // Try X.509 certificate first
        return try {
            // Standard Base64, not URL-safe; JWK JSON contains '{' and fails here, which sends it
            // to the JWK fallback.
            val certificateBytes = Base64.getDecoder().decode(tokenKey)
            val certificate = CertificateParser.parse(certificateBytes)
            certificate.publicKey
        } catch (e: Exception) {
            // Try JWK as fallback
            try {
                // This runs for any certificate failure, so a malformed certificate is also
                // retried as JWK.
                parseFromJWK(tokenKey)
            } catch (e2: Exception) {
                // The message and cause come from the certificate attempt, not from the JWK
                // failure e2.
                throw IllegalArgumentException("Unable to parse tokenKey as certificate or JWK: ${e.message}", e)
            }
        }
    }

    /**
     * Extract public key from x5c certificate chain (typically from JWT header).
     * The x5c is an array of base64-encoded DER certificates, the first one
     * containing the public key used for signature verification.
     *
     * @param x5c The x5c array from the JWT header
     * @return PublicKey
     * @throws IllegalArgumentException if x5c is empty or parsing fails
     */
    fun parseFromX5C(x5c: List<String>): PublicKey {
        // first() throws NoSuchElementException on an empty list, which the catch turns into
        // IllegalArgumentException.
        return try {
            // Use the first certificate in the chain (leaf certificate)
            val certBase64 = x5c.first()
            // x5c entries use standard Base64 with padding, not base64url.
            val certificateBytes = Base64.getDecoder().decode(certBase64)
            val certificate = CertificateParser.parse(certificateBytes)
            certificate.publicKey
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to parse public key from x5c certificate chain: ${e.message}", e)
        }
    }

    /**
     * Parse a public key from a JWK string.
     *
     * @param jwkString The public key as a JWK JSON string
     * @return PublicKey
     */
    fun parseFromJWK(jwkString: String): PublicKey {
        return try {
            // A new JWKKeyParser is built per call; its init only registers the provider if
            // absent.
            val parser = JWKKeyParser()
            parser.parsePublicKey(jwkString)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to parse public key from JWK: ${e.message}", e)
        }
    }
}
