/*
 * Supplies the symmetric pieces of JWE encryption as overrides of BaseJWEEncryptor. generateCEK
 * draws a random 256-bit AES key, wrapCEK wraps it with the key-encryption key using AES key wrap,
 * and buildJWEHeader writes the protected header with alg A256KW and enc A256GCM. The
 * key-encryption key is decoded the same way as in JWEDecryptor.initialize, so both sides accept
 * the same key text.
 */
package com.minetor.doctocrypt.operations.jwe

import com.minetor.doctocrypt.dtos.jwe.JweHeaderFields
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.security.Security
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider

class SymmetricJWEEncryptor private constructor(
    private val kekSpec: SecretKeySpec
) : BaseJWEEncryptor() {

    companion object {
        init {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        fun initialize(rawTokenKey: String): SymmetricJWEEncryptor {
            val keyBytes = Base64.getUrlDecoder().decode(rawTokenKey)
            val kekSpec = SecretKeySpec(keyBytes, "AES")

            return SymmetricJWEEncryptor(kekSpec)
        }
    }

    override fun generateCEK(): SecretKeySpec {
        val cekGenerator = KeyGenerator.getInstance("AES")
        // 256 bits gives a 32-byte content key, the size A256GCM requires.
        cekGenerator.init(256)
        val cekBytes = cekGenerator.generateKey().encoded
        return SecretKeySpec(cekBytes, "AES")
    }

    override fun wrapCEK(cek: SecretKeySpec): String {
        val wrapCipher = Cipher.getInstance("AESWrap", "BC")
        wrapCipher.init(Cipher.WRAP_MODE, kekSpec)
        // AES key wrap adds 8 bytes, so a 32-byte key becomes 40 bytes, which encode to 54
        // unpadded base64url characters.
        val encryptedCekBytes = wrapCipher.wrap(cek)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedCekBytes)
    }

    override fun buildJWEHeader(keyId: String?, headerFields: String?): String {
        val objectMapper = jacksonObjectMapper()
        // A null headerFields is read as an empty JSON object; malformed JSON makes readValue
        // throw.
        val parsedHeaderFields = objectMapper.readValue(headerFields ?: "{}", JweHeaderFields::class.java)

        // An explicit keyId takes precedence over the kid from headerFields
        val finalKeyId = keyId ?: parsedHeaderFields.kid
        val contentType = parsedHeaderFields.cty
        val exp = parsedHeaderFields.exp

        // Fields are written in a fixed order and exp is left unquoted. For example, keyId "k1"
        // with no other fields gives {"alg":"A256KW","enc":"A256GCM","kid":"k1"}.
        return buildString {
            append("{")
            append("\"alg\":\"A256KW\",")
            append("\"enc\":\"A256GCM\"")
            if (finalKeyId != null) {
                append(",\"kid\":\"$finalKeyId\"")
            }
            if (exp != null) {
                append(",\"exp\":$exp")
            }
            if (contentType != null) {
                append(",\"cty\":\"$contentType\"")
            }
            append("}")
        }
    }

    /**
     * Matches the alg value that buildJWEHeader writes.
     */
    override fun getAlgorithmName(): String = "A256KW"
}
