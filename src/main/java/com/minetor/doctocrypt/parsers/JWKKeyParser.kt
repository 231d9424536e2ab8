package com.minetor.doctocrypt.parsers

import com.minetor.doctocrypt.dtos.keys.JWKDto
import com.minetor.doctocrypt.operations.keys.JWKCurveMapper
import com.fasterxml.jackson.databind.ObjectMapper

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.Base64

import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECNamedCurveSpec

/**
 * Parses keys from JWK format.
 */
class JWKKeyParser {
    /**
     * Provider registration happens on every construction but is a no-op once Bouncy Castle is
     * present.
     */
    init {
        // Register Bouncy Castle provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    /**
     * Parse a public key from JWK JSON format.
     */
    fun parsePublicKey(jwkJson: String): PublicKey {
        val jwk = parseJwkJson(jwkJson)
        val kty = jwk.kty ?: throw IllegalArgumentException("Missing 'kty' field in JWK")
        when (kty) {
            "EC" -> {
                val curve = jwk.crv ?: throw IllegalArgumentException("Missing 'crv' field in EC JWK")
                val x = jwk.x ?: throw IllegalArgumentException("Missing 'x' field in JWK")
                val y = jwk.y ?: throw IllegalArgumentException("Missing 'y' field in JWK")

                // Signum 1 reads the decoded bytes as an unsigned big-endian number, so a leading
                // byte of 0x80 or above does not turn negative.
                val xCoordinate = BigInteger(1, Base64.getUrlDecoder().decode(x))
                val yCoordinate = BigInteger(1, Base64.getUrlDecoder().decode(y))

                // Get curve parameter spec
                val curveParams = getECParameterSpec(curve)

                // Create public key spec
                val pubSpec = ECPublicKeySpec(
                    ECPoint(xCoordinate, yCoordinate),
                    curveParams
                )

                // generatePublic can reject a point that is not on the named curve, so bad
                // coordinates fail here rather than at use.
                val keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                return keyFactory.generatePublic(pubSpec)
            }

            else -> throw IllegalArgumentException("Unsupported key type: $kty. Only 'EC' is supported.")
        }
    }

    /**
     * Parse a private key from JWK JSON format.
     */
    fun parsePrivateKey(jwkJson: String): PrivateKey {
        val jwk = parseJwkJson(jwkJson)
        val kty = jwk.kty ?: throw IllegalArgumentException("Missing 'kty' field in JWK")
        // Unlike parsePublicKey, this returns the when expression directly; both throw for any kty
        // other than "EC".
        return when (kty) {
            "EC" -> {
                val curve = jwk.crv ?: throw IllegalArgumentException("Missing 'crv' field in EC JWK")
                val d = jwk.d ?: throw IllegalArgumentException("Missing 'd' field in JWK")

                // The private scalar is read unsigned, like the public coordinates.
                val dValue = BigInteger(1, Base64.getUrlDecoder().decode(d))

                // Get curve parameter spec
                val curveParams = getECParameterSpec(curve)

                // Create private key spec
                val privSpec = ECPrivateKeySpec(dValue, curveParams)

                val keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                keyFactory.generatePrivate(privSpec)
            }

            else -> throw IllegalArgumentException("Unsupported key type: $kty. Only 'EC' is supported.")
        }
    }

    /**
     * Parses the JWK JSON string into a JWK object.
     * This method uses Jackson to convert the JSON string into a JWK object.
     */
    private fun parseJwkJson(json: String): JWKDto {
        // A plain ObjectMapper without the Kotlin module is used, so JWKDto must be constructible
        // by Jackson without it; JWKDto's annotation has unknown fields skipped.
        val objectMapper = ObjectMapper()
        return objectMapper.readValue(json, JWKDto::class.java)
    }

    /**
     * Extracts ECParameterSpec for a given JWK curve name.
     */
    private fun getECParameterSpec(curveName: String): ECParameterSpec {
        // JWK curve names are mapped to Bouncy Castle names before lookup in the named curve
        // table.
        val bcCurveName = JWKCurveMapper.mapJwkCurveToBouncyCastle(curveName)

        // getParameterSpec returns null for unknown names, which is turned into an "Unsupported
        // curve" error.
        val curveParams = ECNamedCurveTable.getParameterSpec(bcCurveName)
            ?: throw IllegalArgumentException("Unsupported curve: $curveName")

        // Wrapping in ECNamedCurveSpec turns the Bouncy Castle spec into a java.security
        // ECParameterSpec while keeping the curve name.
        return ECNamedCurveSpec(
            bcCurveName,
            curveParams.curve,
            curveParams.g,
            curveParams.n,
            curveParams.h,
            curveParams.seed
        )
    }
}
