package com.minetor.doctocrypt.operations.keystore

import com.minetor.doctocrypt.dtos.keystore.P12KeyPair

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64

import org.bouncycastle.jce.provider.BouncyCastleProvider

public object P12Reader {
    /**
     * Reads a P12 file and returns its content.
     * @param p12FileContent The content of the P12 file
     * @param p12Password The password used to encrypt the P12 file
     * @return P12KeyPair containing the certificate and private key
     */
    @JvmStatic
    public fun getContentFromP12(p12FileContent: ByteArray, p12Password: String): P12KeyPair {
        // A new provider instance is passed to getInstance directly, so the keystore does not
        // depend on what is registered globally.
        val bouncyCastleProvider = BouncyCastleProvider()
        try {
            // addProvider returns -1 and changes nothing when a provider named "BC" is already
            // installed, so repeat calls do not grow the provider list.
            Security.addProvider(bouncyCastleProvider)
            val p12 = KeyStore.getInstance("pkcs12", bouncyCastleProvider)
            p12.load(p12FileContent.inputStream(), p12Password.toCharArray())
            val aliases = p12.aliases()
            // An empty keystore would make nextElement throw NoSuchElementException, so it is
            // reported with a clearer message instead.
            if (!aliases.hasMoreElements()) {
                throw RuntimeException("No key aliases found")
            }
            // Only the first alias is read; any further entries are ignored.
            val alias: String = aliases.nextElement()

            // The casts throw ClassCastException if the first alias has no certificate or no key,
            // and that exception is rethrown unwrapped by the else branch.
            val certificate = p12.getCertificate(alias) as X509Certificate
            // The store password is also used as the key password, as P12Writer sets them.
            val privateKey = p12.getKey(alias, p12Password.toCharArray()) as PrivateKey
            
            return P12KeyPair(certificate, privateKey)
        } catch (e: Exception) {
            // Checked keystore exceptions are wrapped in RuntimeException; anything else,
            // including the RuntimeException for no aliases, passes through unchanged.
            when (e) {
                is KeyStoreException,
                is NoSuchAlgorithmException,
                is UnrecoverableKeyException,
                is IOException,
                is CertificateException -> {
                    throw RuntimeException(e)
                }
                else -> throw e
            }
        }
    }

    /**
     * Reads a P12 file content from a base64 encoded string and returns its content.
     * @param base64 Base64 encoded content of the P12 file
     * @param p12Password The password used to encrypt the P12 file
     * @return P12KeyPair containing the certificate and private key
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun getContentFromP12(base64: String, p12Password: String): P12KeyPair {
        // Invalid base64 throws IllegalArgumentException, not IOException.
        val decodedFile = Base64.getDecoder().decode(base64)
        
        return getContentFromP12(decodedFile, p12Password)
    }

    /**
     * Reads a P12 file and returns its content.
     * @param path Path to the P12 file
     * @param p12Password The password used to encrypt the P12 file
     * @return P12KeyPair containing the certificate and private key
     * @throws IOException if reading the file fails
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun getContentFromP12(path: Path, p12Password: String): P12KeyPair {
        return getContentFromP12(Files.readAllBytes(path), p12Password)
    }
}
