/*
 * Decrypts compact JWE tokens with one AES key that is supplied as base64url text. decrypt and
 * decryptWithMetadata take the same path: JWEParser splits the token and parses its protected
 * header, validateAlgorithms allows only A256KW or dir with A256GCM, unwrapKey produces the
 * content key, and decryptContent runs AES-GCM using the encoded header as AAD. Any exception on
 * that path is rethrown as a plain Exception that names the subject and keeps the original as its
 * cause. Cipher lookups ask for the "BC" provider, which the companion registers when the class is
 * first initialised.
 */
package com.minetor.doctocrypt.operations.jwe

import com.minetor.doctocrypt.dtos.jwe.DecryptResult
import com.minetor.doctocrypt.dtos.jwe.JWEHeader
import com.minetor.doctocrypt.parsers.JWEParser
import java.nio.charset.StandardCharsets
import java.security.Security
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Under "dir" this key decrypts the content directly; under A256KW it only unwraps the per-token
 * content key.
 */
class JWEDecryptor private constructor(
    private val kekSpec: SecretKeySpec
) {

    companion object {
        /**
         * Adds BouncyCastle only when no "BC" provider is present, so registering from several
         * classes never duplicates it; without it, getInstance(..., "BC") throws
         * NoSuchProviderException.
         */
        init {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        /**
         * The URL decoder accepts unpadded input, so 43 characters decode to 32 bytes, an AES-256
         * key. The key length is not checked here; a wrong size only fails when a cipher is
         * initialised.
         */
        fun initialize(rawTokenKey: String): JWEDecryptor {
            val keyBytes = Base64.getUrlDecoder().decode(rawTokenKey)
            val kekSpec = SecretKeySpec(keyBytes, "AES")
            
            return JWEDecryptor(kekSpec)
        }
    }

    fun decrypt(payload: String, subject: String): String {
        try {
            val jweParts = JWEParser.parseJWE(payload)
            val header = JWEParser.parseHeader(jweParts.header)
            
            // Runs before any cryptography, so an unsupported header fails fast with a clear
            // message.
            validateAlgorithms(header)
            
            val cek = unwrapKey(jweParts.encryptedKey, header.algorithm)
            
            // The encoded protected header serves as additional authenticated data
            val aad = jweParts.header.toByteArray(StandardCharsets.US_ASCII)
            
            val decryptedBytes = decryptContent(
                cek, 
                jweParts.iv, 
                jweParts.ciphertext, 
                jweParts.authTag, 
                header.encryptionMethod, 
                aad
            )
            
            // The String constructor replaces malformed UTF-8 sequences with replacement
            // characters and does not throw.
            return String(decryptedBytes, StandardCharsets.UTF_8)
            
        } catch (error: Exception) {
            // Every failure, including a bad tag or an unsupported algorithm, reaches the caller
            // as a plain Exception; the "(AES256)" text is fixed and does not depend on the
            // header.
            throw Exception("Unable to decrypt $subject JWE (AES256): ${error.message}", error)
        }
    }

    /**
     * Follows the same steps as decrypt, and also returns the header's alg, enc and kid next to
     * the plaintext.
     */
    fun decryptWithMetadata(payload: String, subject: String): DecryptResult {
        try {
            val jweParts = JWEParser.parseJWE(payload)
            val header = JWEParser.parseHeader(jweParts.header)
            
            validateAlgorithms(header)
            
            val cek = unwrapKey(jweParts.encryptedKey, header.algorithm)
            
            // This must be the header segment exactly as received; re-serialising the parsed
            // header would change its bytes and make the tag check fail.
            val aad = jweParts.header.toByteArray(StandardCharsets.US_ASCII)
            
            val decryptedBytes = decryptContent(
                cek, 
                jweParts.iv, 
                jweParts.ciphertext, 
                jweParts.authTag, 
                header.encryptionMethod, 
                aad
            )
            
            return DecryptResult(
                payload = String(decryptedBytes, StandardCharsets.UTF_8),
                algorithm = header.algorithm,
                encryptionMethod = header.encryptionMethod,
                keyId = header.keyId
            )
            
        } catch (error: Exception) {
            throw Exception("Unable to decrypt $subject JWE (AES256): ${error.message}", error)
        }
    }

    private fun validateAlgorithms(header: JWEHeader) {
        if (header.algorithm != "A256KW" && header.algorithm != "dir") {
            throw UnsupportedOperationException("Unsupported key management algorithm: ${header.algorithm}")
        }

        if (header.encryptionMethod != "A256GCM") {
            throw UnsupportedOperationException("Unsupported encryption method: ${header.encryptionMethod}")
        }
    }

    /**
     * Under "dir" the encrypted key segment is ignored. Under A256KW, AES key wrap checks the
     * wrapped key's integrity, so unwrapping with the wrong key-encryption key throws.
     */
    private fun unwrapKey(encryptedKey: ByteArray, algorithm: String): SecretKeySpec {
        return when (algorithm) {
            "dir" -> {
                kekSpec
            }
            "A256KW" -> {
                val cipher = Cipher.getInstance("AESWrap", "BC")
                cipher.init(Cipher.UNWRAP_MODE, kekSpec)
                cipher.unwrap(encryptedKey, "AES", Cipher.SECRET_KEY) as SecretKeySpec
            }
            else -> throw UnsupportedOperationException("Unsupported algorithm: $algorithm")
        }
    }

    private fun decryptContent(
        cek: SecretKeySpec,
        iv: ByteArray,
        ciphertext: ByteArray,
        authTag: ByteArray,
        encryptionMethod: String,
        aad: ByteArray
    ): ByteArray {
        return when (encryptionMethod) {
            "A256GCM" -> {
                // JCA GCM expects the tag appended to the ciphertext, so 100 ciphertext bytes and
                // a 16-byte tag form a 116-byte input.
                val encryptedWithTag = ciphertext + authTag
                val cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC")
                // A 128-bit tag length means the last 16 bytes of the input are treated as the
                // tag.
                val gcmSpec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, cek, gcmSpec)
                // The AAD has to be supplied before doFinal, or the cipher rejects it.
                cipher.updateAAD(aad)
                // Checks the tag before releasing any plaintext and throws AEADBadTagException on
                // a mismatch.
                cipher.doFinal(encryptedWithTag)
            }
            else -> throw UnsupportedOperationException("Unsupported encryption method: $encryptionMethod")
        }
    }


}
