/*
 * Derives an ECDH shared secret through Bouncy Castle, and registers that provider when an
 * instance is constructed if it is missing.
 */
package com.minetor.doctocrypt.operations.keystore

import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security

import javax.crypto.KeyAgreement

import org.bouncycastle.jce.provider.BouncyCastleProvider

public class JWA {

    init {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    public fun generateSharedSecret(publicKey: PublicKey, privateKey: PrivateKey): ByteArray {
        val keyAgreement = KeyAgreement.getInstance("ECDH", "BC")
        keyAgreement.init(privateKey)
        // The true flag ends the only phase, as two-party ECDH needs, so generateSecret can return
        // the raw secret bytes next.
        keyAgreement.doPhase(publicKey, true)
        return keyAgreement.generateSecret()
    }
}
