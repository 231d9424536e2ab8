/*
 * Adds the private value d to the base key and extends equality and hashing to cover it.
 */
package com.minetor.doctocrypt.dtos.keys

class PrivateEncryptionKey(
    override val use: String,
    override val kid: String,
    override val kty: String,
    override val crv: String,
    override val x: ByteArray,
    override val y: ByteArray,
    val d: ByteArray,
    // Optional
    override val x5t: String? = null,
    override val x5c: List<String>? = null,
    override val alg: String? = null,
) : BaseEncryptionKey(use, kid, kty, crv, x, y, x5t, x5c, alg) {

    override fun equals(other: Any?): Boolean {
        // ByteArray equals compares references, so d is matched by content once the base fields
        // agree.
        return super.equals(other) && (other as PrivateEncryptionKey).d.contentEquals(d)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Mixing d's content hash in keeps keys that are equal by content hashing alike.
        result = 31 * result + d.contentHashCode()
        return result
    }
}
