package com.minetor.doctocrypt.operations.signature

/**
 * Maps JWS algorithm identifiers to their corresponding Java signature algorithms.
 * Provides validation and supported algorithm enumeration.
 *
 * Supported algorithms:
 * - BP256R1: Brainpool P-256r1 with SHA-256 hash
 * - ES256: ECDSA P-256 (secp256r1) with SHA-256 hash
 * - ES384: ECDSA P-384 (secp384r1) with SHA-384 hash
 * - ES512: ECDSA P-521 (secp521r1) with SHA-512 hash
 */
object JWSAlgorithm {

    /**
     * Map of JWS algorithm identifiers to Java signature algorithm names.
     */
    private val SUPPORTED_ALGORITHMS = mapOf(
        "BP256R1" to "SHA256withECDSA",  // Brainpool P-256r1
        "ES256" to "SHA256withECDSA",    // secp256r1 (P-256)
        "ES384" to "SHA384withECDSA",    // secp384r1 (P-384)
        "ES512" to "SHA512withECDSA"     // secp521r1 (P-521)
    )

    /**
     * Get list of all supported JWS algorithms
     */
    fun getSupportedAlgorithms(): List<String> = SUPPORTED_ALGORITHMS.keys.toList()

    /**
     * Get Java signature algorithm for a given JWS algorithm identifier
     * @throws IllegalArgumentException if algorithm is not supported
     */
    fun getSignatureAlgorithm(algorithm: String): String {
        // Lookup is case-sensitive, so "es256" is rejected. BP256R1 and ES256 share one Java
        // algorithm; the curve is told apart only by JWSCurve.
        return SUPPORTED_ALGORITHMS[algorithm]
            ?: throw IllegalArgumentException("Algorithm $algorithm is not supported. Supported algorithms: ${SUPPORTED_ALGORITHMS.keys}")
    }

    /**
     * Validate that algorithm is both allowed and supported
     * @param algorithm JWS algorithm identifier to validate
     * @param allowedAlgorithms List of algorithms allowed by security policy
     * @throws IllegalArgumentException if algorithm is not allowed or not supported
     */
    fun validate(algorithm: String, allowedAlgorithms: List<String>) {
        // Policy is checked first, so an algorithm that is supported but not allowed reports "not
        // allowed". An empty list rejects everything.
        if (!allowedAlgorithms.contains(algorithm)) {
            throw IllegalArgumentException("Algorithm $algorithm is not allowed. Allowed algorithms: $allowedAlgorithms")
        }

        // Needed because the allowed list comes from the caller and may name algorithms this map
        // lacks.
        if (!SUPPORTED_ALGORITHMS.containsKey(algorithm)) {
            throw IllegalArgumentException("Algorithm $algorithm is not supported. Supported algorithms: ${SUPPORTED_ALGORITHMS.keys}")
        }
    }
}
