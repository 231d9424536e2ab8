package com.minetor.doctocrypt.operations.keystore

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.cert.Certificate

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Writes a single-entry PKCS#12 store whose key and store share one generated password.
 */
public object P12Writer {
    /**
     * Every store written here uses this one alias, so a reader need not know it beforehand.
     */
    public const val KEYSTORE_ALIAS = "key-alias"
    /**
     * Creates a new keystore with the given private key and certificate, protected by a generated password.
     * @param privateKey Base64-encoded PEM private key
     * @param certificate Base64-encoded PEM certificate
     * @return The keystore bytes and the generated password
     */
    @JvmStatic
    public fun createKeyStore(privateKey: String, certificate: String): Pair<ByteArray, String> {
        val keystorePassword = PasswordService.generate()
        val bouncyCastleProvider = BouncyCastleProvider()
        val keyStore = KeyStore.getInstance("pkcs12", bouncyCastleProvider).apply {
            // load(null, null) initializes an empty keystore; setKeyEntry would throw
            // KeyStoreException otherwise.
            load(null, null)
        }
        val key = ParserService.parsePrivateKey(privateKey)
        // The chain holds just the one certificate given.
        keyStore.setKeyEntry(
            KEYSTORE_ALIAS,
            key,
            keystorePassword.toCharArray(),
            arrayOf<Certificate>(ParserService.parseCertificate(certificate))
        )

        val keyStoreAsBytes = keyStoreToByteArray(keyStore, keystorePassword)

        // The password is returned with the bytes because nothing else records it; without it the
        // store cannot be opened.
        return Pair(keyStoreAsBytes, keystorePassword)
    }

    private fun keyStoreToByteArray(keyStore: KeyStore, keystorePassword: String): ByteArray {
        val outputStream = ByteArrayOutputStream()

        keyStore.store(outputStream, keystorePassword.toCharArray())

        return outputStream.toByteArray()
    }
}
