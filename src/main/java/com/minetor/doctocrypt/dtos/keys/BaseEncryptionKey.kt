/*
 * Gives elliptic-curve key objects built from JWK fields value equality, with byte-array
 * coordinates compared by content so two separately decoded copies of one key match.
 */
package com.minetor.doctocrypt.dtos.keys

/**
 * Base value object representing an elliptic-curve encryption key from a JWK.
 */
abstract class BaseEncryptionKey internal constructor(
    open val use: String,
    open val kid: String,
    open val kty: String,
    open val crv: String,
    open val x: ByteArray,
    open val y: ByteArray,
    open val x5t: String? = null,
    open val x5c: List<String>? = null,
    open val alg: String? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so instances of two different subclasses are
        // never equal even with identical fields.
        if (javaClass != other?.javaClass) return false

        other as BaseEncryptionKey

        if (use != other.use) return false
        if (kid != other.kid) return false
        if (kty != other.kty) return false
        if (crv != other.crv) return false
        // contentEquals compares the bytes; plain != on ByteArray would compare references only.
        if (!x.contentEquals(other.x)) return false
        if (!y.contentEquals(other.y)) return false
        if (x5t != other.x5t) return false
        if (x5c != other.x5c) return false
        if (alg != other.alg) return false

        return true
    }

    /**
     * Mirrors equals field for field, using content hashes for arrays so equal keys hash alike;
     * null optionals contribute 0.
     */
    override fun hashCode(): Int {
        var result = use.hashCode()
        result = 31 * result + kid.hashCode()
        result = 31 * result + kty.hashCode()
        result = 31 * result + crv.hashCode()
        result = 31 * result + x.contentHashCode()
        result = 31 * result + y.contentHashCode()
        result = 31 * result + (x5t?.hashCode() ?: 0)
        result = 31 * result + (x5c?.hashCode() ?: 0)
        result = 31 * result + (alg?.hashCode() ?: 0)
        return result
    }
}
