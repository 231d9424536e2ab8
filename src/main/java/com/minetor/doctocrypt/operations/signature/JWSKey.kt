package com.minetor.doctocrypt.operations.signature

import com.minetor.doctocrypt.dtos.signature.JWSHeader
import com.minetor.doctocrypt.parsers.PublicKeyParser
import java.security.PublicKey

/**
 * Handles extraction and parsing of cryptographic keys from JWS headers and tokens.
 * Supports multiple key sources and embedded key verification.
 */
object JWSKey {

    /**
     * Extracts the verification key from various sources:
     * 1. Embedded X.509 certificate chain (x5c header)
     * 2. Embedded JWK (jwk header) - direct key embedding
     * 3. Provided token key (X.509 certificate or JWK format) - external key source
     *
     * Embedded keys, when allowed, are used only when no token key is given: a given key is the
     * trusted one, and a token can't swap it for a key of its own.
     *
     * @param tokenKey External key from token (X.509 certificate or JWK format, can be null)
     * @param header JWS header containing potential embedded keys and metadata
     * @param allowEmbeddedKey Whether to allow embedded keys (x5c or jwk) in the header
     * @return PublicKey suitable for signature verification
     * @throws IllegalArgumentException if no valid key source is available
     */
    fun getVerificationKey(tokenKey: String?, header: JWSHeader, allowEmbeddedKey: Boolean): PublicKey {
        // Priority 1: Embedded X.509 certificate chain (when allowed and no token key is given)
        if (allowEmbeddedKey && tokenKey == null) {
            // x5c takes precedence, so when a header carries both x5c and jwk, the jwk is ignored.
            val x5cChain = header.x509CertificateChain
            // An empty chain counts as absent and falls through to the embedded JWK.
            if (!x5cChain.isNullOrEmpty()) {
                return PublicKeyParser.parseFromX5C(x5cChain)
            }

            // Priority 2: Embedded JWK (direct key embedding)
            val embeddedKey = header.embeddedKey
            if (embeddedKey != null) {
                return PublicKeyParser.parseFromJWK(embeddedKey)
            }
        }

        // Priority 3: Provided token key (external key source)
        if (tokenKey != null) {
            // With allowEmbeddedKey true and a token key given, header keys are ignored entirely.
            return PublicKeyParser.parseFromTokenKey(tokenKey)
        }

        // Reached when there is no token key and either embedded keys are disallowed or the header
        // holds neither x5c nor jwk.
        throw IllegalArgumentException(
            "No verification key available. Provide tokenKey or enable allowEmbeddedKey."
        )
    }
}
