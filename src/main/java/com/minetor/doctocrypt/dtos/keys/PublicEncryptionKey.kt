/*
 * Public key type whose JWK-named fields all pass unchanged to BaseEncryptionKey; x5t, x5c and alg
 * are optional and default to null.
 */
package com.minetor.doctocrypt.dtos.keys

class PublicEncryptionKey(
    override val use: String,
    override val kid: String,
    override val kty: String,
    override val crv: String,
    override val x: ByteArray,
    override val y: ByteArray,
    override val x5t: String? = null,
    override val x5c: List<String>? = null,
    override val alg: String? = null
) : BaseEncryptionKey(use, kid, kty, crv, x, y, x5t, x5c, alg)
