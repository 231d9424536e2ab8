/*
 * Wraps exactly one of two encryptors, picked by a factory: initialize builds a symmetric key-wrap
 * encryptor from a base64url key, and initializeWithEccKey builds an ECDH-ES encryptor from a
 * public JWK. encrypt and encryptWithMetadata pass their arguments unchanged to whichever
 * encryptor is set. The companion registers the BC provider when the class is first initialised.
 */
package com.minetor.doctocrypt.operations.jwe

import com.minetor.doctocrypt.dtos.jwe.EncryptResult
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Both default to null, and each factory sets only one of them.
 */
class JWEEncryptor private constructor(
    private val symmetricEncryptor: SymmetricJWEEncryptor? = null,
    private val ecdhEncryptor: ECDHESJWEEncryptor? = null
) {

    companion object {
        init {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }

        fun initialize(rawTokenKey: String): JWEEncryptor {
            val encryptor = SymmetricJWEEncryptor.initialize(rawTokenKey)
            return JWEEncryptor(symmetricEncryptor = encryptor)
        }

        fun initializeWithEccKey(publicKeyJwk: String): JWEEncryptor {
            val encryptor = ECDHESJWEEncryptor.initialize(publicKeyJwk)
            return JWEEncryptor(ecdhEncryptor = encryptor)
        }
    }

    fun encrypt(payload: String, subject: String, keyId: String? = null, headerFields: String? = null): String {
        // The symmetric encryptor is checked first; the else branch is reached only if neither
        // encryptor is set.
        return when {
            symmetricEncryptor != null -> symmetricEncryptor.encrypt(payload, subject, keyId, headerFields)
            ecdhEncryptor != null -> ecdhEncryptor.encrypt(payload, subject, keyId, headerFields)
            else -> throw IllegalStateException("No encryptor configured")
        }
    }

    fun encryptWithMetadata(payload: String, subject: String, keyId: String? = null, headerFields: String? = null): EncryptResult {
        return when {
            symmetricEncryptor != null -> symmetricEncryptor.encryptWithMetadata(payload, subject, keyId, headerFields)
            ecdhEncryptor != null -> ecdhEncryptor.encryptWithMetadata(payload, subject, keyId, headerFields)
            else -> throw IllegalStateException("No encryptor configured")
        }
    }
}
