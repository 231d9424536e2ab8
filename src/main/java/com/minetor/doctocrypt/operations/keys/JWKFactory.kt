/*
 * Builds EC encryption JWKs from Java key objects and turns JWK DTOs back into key DTOs that hold
 * raw bytes. Building takes the curve's coordinate length from JWKCurveMapper and passes each
 * BigInteger's bytes to JWKCoordinateEncoder, which pads or trims them to that length before
 * base64url encoding. Converting back only decodes the base64url strings and copies the other
 * fields across.
 */
package com.minetor.doctocrypt.operations.keys

import com.minetor.doctocrypt.dtos.keys.PrivateEncryptionJWK
import com.minetor.doctocrypt.dtos.keys.PrivateEncryptionKey
import com.minetor.doctocrypt.dtos.keys.PublicEncryptionJWK
import com.minetor.doctocrypt.dtos.keys.PublicEncryptionKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.UUID

object JWKFactory {
    fun createPublicJWK(publicKey: ECPublicKey, curveName: String): PublicEncryptionJWK {
        val point = publicKey.w
        val fieldSize = JWKCurveMapper.getFieldSize(curveName)

        // BigInteger.toByteArray adds a sign byte when the top bit is set, so a P-256 coordinate
        // can arrive as 33 bytes; the encoder drops the leading zero and emits exactly 32.
        return PublicEncryptionJWK(
            use = "enc",
            kid = generateKid(),
            kty = "EC",
            crv = curveName,
            x = JWKCoordinateEncoder.encodeCoordinate(point.affineX.toByteArray(), fieldSize),
            y = JWKCoordinateEncoder.encodeCoordinate(point.affineY.toByteArray(), fieldSize),
        )
    }

    fun createPrivateJWK(privateKey: ECPrivateKey, publicKey: ECPublicKey, curveName: String): PrivateEncryptionJWK {
        val point = publicKey.w
        val fieldSize = JWKCurveMapper.getFieldSize(curveName)

        // d is padded to the same coordinate length as x and y, so a small private scalar still
        // encodes at full width.
        return PrivateEncryptionJWK(
            use = "enc",
            kid = generateKid(),
            kty = "EC",
            crv = curveName,
            x = JWKCoordinateEncoder.encodeCoordinate(point.affineX.toByteArray(), fieldSize),
            y = JWKCoordinateEncoder.encodeCoordinate(point.affineY.toByteArray(), fieldSize),
            d = JWKCoordinateEncoder.encodeCoordinate(privateKey.s.toByteArray(), fieldSize),
        )
    }

    fun convertJwkToPublicKey(jwk: PublicEncryptionJWK): PublicEncryptionKey {
        return PublicEncryptionKey(
            use = jwk.use,
            kid = jwk.kid,
            kty = jwk.kty,
            crv = jwk.crv,
            x = Base64.getUrlDecoder().decode(jwk.x),
            y = Base64.getUrlDecoder().decode(jwk.y),
            x5t = jwk.x5t,
            x5c = jwk.x5c,
            alg = jwk.alg
        )
    }

    fun convertJwkToPrivateKey(jwk: PrivateEncryptionJWK): PrivateEncryptionKey {
        return PrivateEncryptionKey(
            use = jwk.use,
            kid = jwk.kid,
            kty = jwk.kty,
            crv = jwk.crv,
            x = Base64.getUrlDecoder().decode(jwk.x),
            y = Base64.getUrlDecoder().decode(jwk.y),
            d = Base64.getUrlDecoder().decode(jwk.d),
            x5t = jwk.x5t,
            x5c = jwk.x5c,
            alg = jwk.alg
        )
    }

    /**
     * Each call draws a fresh random UUID, so public and private JWKs made by separate calls carry
     * different kid values.
     */
    private fun generateKid(): String = UUID.randomUUID().toString()
}
