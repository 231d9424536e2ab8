package com.minetor.doctocrypt.operations.jwe

import com.minetor.doctocrypt.dtos.jwe.EncryptResult
import java.nio.charset.StandardCharsets
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Base JWE Encryptor with shared encryption logic.
 *
 * Produces: header.CEK.IV.ciphertext.tag
 * - header: Base64URL(JWE Header JSON)
 * - CEK: Base64URL(wrapped Content Encryption Key)
 * - IV: Base64URL(Initialization Vector, 12 bytes)
 * - ciphertext: Base64URL(encrypted payload)
 * - tag: Base64URL(GCM authentication tag, 16 bytes)
 *
 * This per JWE Compact Serialization spec (RFC 7516).
 *
 * Subclasses implement algorithm-specific logic, e.g.
 * - ECDHESJWEEncryptor: ECDH-ES key derivation
 */
abstract class BaseJWEEncryptor {

    /**
     * Generate the Content Encryption Key (CEK) for AES-256.
     */
    @Throws(NoSuchAlgorithmException::class)
    protected abstract fun generateCEK(): SecretKeySpec

    /**
     * Wrap/encrypt the CEK using the algorithm-specific method.
     * Returns the encrypted key as Base64URL string.
     *
     * Note: For ECDH-ES, this can return empty string as the derived CEK is not transmitted.
     */
    protected abstract fun wrapCEK(cek: SecretKeySpec): String

    /**
     * Build the JWE header with algorithm-specific parameters.
     */
    protected abstract fun buildJWEHeader(keyId: String?, headerFields: String?): String

    /**
     * Get the algorithm name for error messages.
     */
    protected abstract fun getAlgorithmName(): String

    /**
     * Encrypt a payload string into a JWE compact token.
     *
     * @param payload The string to encrypt (must be a string)
     * @param subject Subject for error messages ("request", "response")
     * @param keyId Optional key ID for the JWE header
     * @param headerFields Optional JSON string of additional header fields
     * @return JWE compact token
     */
    fun encrypt(payload: String, subject: String, keyId: String? = null, headerFields: String? = null): String {
        // Steps 1 and 3 must stay in this order: a subclass's header can depend on state made
        // while generating the CEK, such as the ECDH-ES ephemeral key.
        try {
            // 1. Generate CEK
            val cek = generateCEK()

            // 2. Generate random IV for GCM (12 bytes)
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }

            // 3. Create JWE header (includes epk for ECDH-ES)
            val headerJson = buildJWEHeader(keyId, headerFields)
            // RFC 7516 uses this exact Base64URL text, not the raw JSON, as the GCM additional
            // authenticated data, so the header must be encoded before step 5.
            val headerB64 = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(headerJson.toByteArray(StandardCharsets.UTF_8))

            // 4. Wrap/encrypt the CEK (method differs by algorithm)
            val encryptedCEKB64 = wrapCEK(cek)

            // 5. Encrypt the payload with AES-GCM
            val (ciphertext, authTag) = encryptPayloadWithGCM(cek, iv, headerB64, payload)

            // 6. Assemble JWE compact token
            val ivB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(iv)
            val ciphertextB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(ciphertext)
            val authTagB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(authTag)

            // When wrapCEK returns "", the token holds two adjacent dots ("header..iv.ct.tag"),
            // but it still has five segments.
            return "${headerB64}.${encryptedCEKB64}.${ivB64}.${ciphertextB64}.${authTagB64}"

        } catch (err: Exception) {
            // Any failure, including one from a subclass hook, is rethrown with the subject and
            // algorithm name and keeps the original as the cause.
            throw Exception("Unable to encrypt $subject JWE (${getAlgorithmName()}): ${err.message}", err)
        }
    }

    /**
     * Encrypt and return the token together with its metadata.
     */
    fun encryptWithMetadata(
        payload: String,
        subject: String,
        keyId: String? = null,
        headerFields: String? = null
    ): EncryptResult {
        try {
            val jwe = encrypt(payload, subject, keyId, headerFields)
            return EncryptResult(
                jwe,
                getAlgorithmName(),
                "A256GCM",
                keyId,
                payload,
            )
        } catch (err: Exception) {
            // Errors from encrypt are already wrapped, so the message here repeats the prefix
            // around the inner one.
            throw Exception("Unable to encrypt $subject JWE (${getAlgorithmName()}): ${err.message}", err)
        }
    }

    /**
     * Encrypt payload using AES-256-GCM with AAD
     *
     * @return Pair of (ciphertext, authTag) where both are byte arrays
     */
    private fun encryptPayloadWithGCM(
        cek: SecretKeySpec,
        iv: ByteArray,
        headerB64: String,
        payload: String
    ): Pair<ByteArray, ByteArray> {
        // This needs the "BC" provider to be registered, or it throws NoSuchProviderException;
        // ECDHESJWEEncryptor registers it when its companion loads.
        val encryptCipher = Cipher.getInstance("AES/GCM/NoPadding", "BC")
        // 128 is the tag length in bits, which is 16 bytes and matches the split below.
        val gcmSpec = GCMParameterSpec(128, iv)

        encryptCipher.init(Cipher.ENCRYPT_MODE, cek, gcmSpec)
        // The header is Base64URL text, so US_ASCII gives the same bytes as UTF-8.
        encryptCipher.updateAAD(headerB64.toByteArray(StandardCharsets.US_ASCII))

        val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)

        // The result is the ciphertext with the 16-byte tag appended; a 5-byte payload yields 21
        // bytes.
        val encryptedResult = encryptCipher.doFinal(payloadBytes)

        // Split ciphertext and authentication tag (last 16 bytes)
        val ciphertext = encryptedResult.sliceArray(0 until encryptedResult.size - 16)
        // For an empty payload, doFinal returns just the 16-byte tag, so the ciphertext slice is
        // empty.
        val authTag = encryptedResult.sliceArray(encryptedResult.size - 16 until encryptedResult.size)

        return Pair(ciphertext, authTag)
    }
}
