package com.minetor.doctocrypt.operations.signature

import com.minetor.doctocrypt.dtos.signature.JWSHeader
import com.minetor.doctocrypt.dtos.signature.JWSParts
import com.minetor.doctocrypt.dtos.signature.JWSVerificationResult
import com.minetor.doctocrypt.parsers.JWSParser
import com.minetor.doctocrypt.utils.SignatureFormatConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.nio.charset.StandardCharsets
import java.security.PublicKey
import java.security.Security
import java.security.Signature

/**
 * High-level JWS signature verifier supporting brainpoolP256r1 and other elliptic curve algorithms.
 * Orchestrates the verification process by delegating to specialized components for each step:
 * parsing, algorithm validation, key extraction, curve validation, and cryptographic verification.
 *
 * Supported algorithms:
 * - BP256R1: Brainpool P-256r1 curve
 * - ES256: secp256r1 (P-256) curve
 * - ES384: secp384r1 (P-384) curve
 * - ES512: secp521r1 (P-521) curve
 */
object JWSVerifier {

    private const val ALGORITHM_BP256R1 = "BP256R1"

    init {
        // Registers BC once per JVM on first use; verifySignature names the BC provider
        // explicitly.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Verifies a JWS (JSON Web Signature) compact serialization
     *
     * Orchestrates the complete verification process:
     * 1. Parse the JWS structure (header.payload.signature)
     * 2. Parse and validate the JWS header
     * 3. Validate the algorithm is allowed and supported
     * 4. Extract the verification key (embedded or provided)
     * 5. Validate curve parameters for BP256R1 algorithm
     * 6. Perform cryptographic signature verification
     *
     * @param payload JWS compact serialization string (header.payload.signature)
     * @param tokenKey Optional external key (X.509 certificate or JWK format)
     * @param subject Human-readable description for error messages (e.g., "ID token", "access token")
     * @param allowEmbeddedKey Whether to allow keys embedded in x5c/jwk headers (default: false)
     * @param algorithms List of allowed JWS algorithms (default: all supported algorithms)
     * @return JWSVerificationResult with verification outcome and details
     *
     * todo(JWS): we probably need to not allow for a missing tokenKey and never allow embedded keys
     */
    fun verify(payload: String,
               tokenKey: String? = null,
               subject: String,
               allowEmbeddedKey: Boolean = false,
               // todo(JWS): check if we still need custom algorithms
               algorithms: List<String> = JWSAlgorithm.getSupportedAlgorithms()): JWSVerificationResult {
        try {
            val components = JWSParser.parseJWS(payload)
            val header = JWSParser.parseHeader(components.header)

            // The algorithm comes from the token's own header, so the allowed list is what bounds
            // it. The check runs before any key is parsed.
            JWSAlgorithm.validate(header.algorithm, algorithms)

            val publicKey = JWSKey.getVerificationKey(tokenKey, header, allowEmbeddedKey)

            // Only BP256R1 gets a curve check; for the ES algorithms, the key's curve is not
            // matched against the algorithm here.
            if (header.algorithm == ALGORITHM_BP256R1) {
                JWSCurve.validateBrainpoolCurve(publicKey)
            }

            // A false result does not throw; callers must read isValid.
            val signatureValid = verifySignature(components, header.algorithm, publicKey)

            // Payload bytes are decoded as UTF-8; invalid sequences become replacement characters.
            return JWSVerificationResult(
                payload = String(components.payload, StandardCharsets.UTF_8),
                header = header,
                signature = components.signature,
                isValid = signatureValid
            )
        } catch (error: Exception) {
            // Every failure, including "not allowed" and missing keys, is rewrapped with the
            // subject. A bad signature does not reach here, because verifySignature returns false.
            throw Exception("Signature of $subject is not valid: ${error.message}", error)
        }
    }

    /**
     * Performs the actual cryptographic signature verification using Bouncy Castle.
     * Converts IEEE P1363 signature format to DER format as required by Java's signature verification.
     *
     * @param components Parsed JWS components containing signature and data
     * @param algorithm JWS algorithm identifier (BP256R1, ES256, ES384, ES512)
     * @param publicKey Public key for signature verification
     * @return true if signature is valid, false otherwise
     */
    private fun verifySignature(components: JWSParts, algorithm: String, publicKey: PublicKey): Boolean {
        // Outside the try, so an unsupported algorithm throws rather than returning false;
        // validate has already rejected such values.
        val signatureAlgorithm = JWSAlgorithm.getSignatureAlgorithm(algorithm)
        // Uses the header and payload exactly as received in base64url, because decoding and
        // re-encoding them could change the signed bytes.
        val signingInput = getSigningInput(components.header, components.payloadAsBase64Url)

        try {
            // Convert IEEE P1363 format (JWS standard) to DER format (Java requirement)
            val derSignature = SignatureFormatConverter.ieeeP1363ToDER(components.signature)

            // Any exception here, such as a P1363 value of the wrong length or a key that does not
            // fit the algorithm, becomes false.
            return Signature.getInstance(signatureAlgorithm, BouncyCastleProvider.PROVIDER_NAME).apply {
                initVerify(publicKey)
                update(signingInput)
            }.verify(derSignature)
        } catch (e: Exception) {
            return false
        }
    }

    private fun getSigningInput(
        headerB64: String,
        payloadAsBase64Url: String
    ): ByteArray {
        // JWS signing input: header "abc" and payload "xyz" give the UTF-8 bytes of "abc.xyz".
        return "$headerB64.$payloadAsBase64Url".toByteArray(StandardCharsets.UTF_8)
    }
}
