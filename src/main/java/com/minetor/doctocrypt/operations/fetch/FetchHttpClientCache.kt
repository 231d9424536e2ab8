/*
 * Keeps at most one FetchHttpClient and reuses it while the host, port, private key and
 * certificate stay the same. getOrCreate compares a SHA-256 digest of those values with the stored
 * one. On a mismatch it closes and drops the old client, builds a keystore and password through
 * P12Writer, then caches the new client with its key. The cached client and key live in plain
 * mutable fields of this singleton.
 */
package com.minetor.doctocrypt.operations.fetch

import com.minetor.doctocrypt.operations.keystore.P12Writer
import java.security.MessageDigest

object FetchHttpClientCache {
    private var cachedKey: String? = null
    private var cachedClient: FetchHttpClient? = null

    fun getOrCreate(
        host: String,
        port: Int,
        privateKey: String,
        certificate: String,
        timeout: Int = 90,
    ): FetchHttpClient {
        // The timeout is not part of the key, so a hit returns the client built with the earlier
        // timeout.
        val key = cacheKey(host, port, privateKey, certificate)
        val existing = cachedClient
        if (existing != null && cachedKey == key) {
            return existing
        }
        // Closed and dropped together, so a failed build below leaves no closed client cached
        clear()

        val (keyStore, keyStorePassword) = P12Writer.createKeyStore(privateKey, certificate)
        return FetchHttpClient(
            host = host,
            port = port,
            keyStore = keyStore,
            keyStorePassword = keyStorePassword,
            timeout = timeout,
        ).also {
            cachedKey = key
            cachedClient = it
        }
    }

    fun clear() {
        cachedClient?.closeQuietly()
        cachedClient = null
        cachedKey = null
    }

    /**
     * Returns 0 or 1, because only one client is ever held.
     */
    fun size(): Int = if (cachedClient == null) 0 else 1

    // Hex SHA-256 over the connection parameters, so secrets are not kept as the key
    private fun cacheKey(
        host: String,
        port: Int,
        privateKey: String,
        certificate: String,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(host.toByteArray())
        digest.update(":".toByteArray())
        digest.update(port.toString().toByteArray())
        digest.update(":".toByteArray())
        digest.update(privateKey.toByteArray())
        digest.update(":".toByteArray())
        digest.update(certificate.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character key.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
