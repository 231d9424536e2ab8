/*
 * Translates between JWK curve names, Bouncy Castle curve names and per-curve coordinate lengths,
 * with the CURVES table as the single source for all lookups. getCurveName identifies the curve of
 * a Java EC key, by OID when the parameters are a named spec and otherwise by comparing the curve
 * itself. mapJwkCurveToBouncyCastle and getFieldSize look entries up by JWK name. Input that
 * matches no entry falls back to BP-256, except in mapJwkCurveToBouncyCastle, which returns the
 * name unchanged.
 */
package com.minetor.doctocrypt.operations.keys

import com.minetor.doctocrypt.dtos.keys.CurveSpec
import java.security.Key
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util
import org.bouncycastle.jce.spec.ECNamedCurveSpec

object JWKCurveMapper {
    private val CURVE_BP_256 = CurveSpec("BP-256", "brainpoolp256r1", 256, 32)
    private val CURVE_BP_384 = CurveSpec("BP-384", "brainpoolp384r1", 384, 48)
    private val CURVE_BP_512 = CurveSpec("BP-512", "brainpoolp512r1", 512, 64)
    private val CURVE_P_256 = CurveSpec("P-256", "secp256r1", 256, 32)
    private val CURVE_P_384 = CurveSpec("P-384", "secp384r1", 384, 48)
    /**
     * coordinateBytes is the bit size rounded up to whole bytes: 521 bits need 66 bytes, since 65
     * bytes hold only 520.
     */
    private val CURVE_P_521 = CurveSpec("P-521", "secp521r1", 521, 66)

    private val CURVES = listOf(
        CURVE_BP_256,
        CURVE_BP_384,
        CURVE_BP_512,
        CURVE_P_256,
        CURVE_P_384,
        CURVE_P_521
    )

    fun mapJwkCurveToBouncyCastle(jwkCurveName: String): String {
        // A name that is already Bouncy Castle style, such as "secp256r1", is not in the jwkName
        // column and so passes through as given.
        return CURVES.find { it.jwkName == jwkCurveName }?.bouncyCastleName ?: jwkCurveName
    }

    fun getCurveName(key: Key): String {
        val params: ECParameterSpec = when (key) {
            is ECPrivateKey -> key.params
            is ECPublicKey -> key.params
            else -> return CURVE_BP_256.jwkName
        }

        return when (params) {
            is ECNamedCurveSpec -> {
                // Matched by OID, since the provider names curves otherwise than CURVES does
                // ("prime256v1" for secp256r1, "brainpoolP384r1" with a capital P).
                val oid = ECNamedCurveTable.getOID(params.name)
                CURVES.find { ECNamedCurveTable.getOID(it.bouncyCastleName) == oid }?.jwkName
                    ?: CURVE_BP_256.jwkName
            }
            else -> {
                // Field size alone can't tell brainpool from P-256 or P-384, so the curve's field
                // and coefficients are compared as well.
                val fieldSize: Int = params.curve.field.fieldSize
                CURVES.find {
                    it.fieldSizeBits == fieldSize &&
                        EC5Util.convertCurve(ECNamedCurveTable.getByName(it.bouncyCastleName).curve, null) == params.curve
                }?.jwkName
                    ?: CURVE_BP_256.jwkName
            }
        }
    }

    /**
     * Returns bytes per coordinate, not bits: "P-384" gives 48, and any unknown name gives 32.
     */
    fun getFieldSize(curveName: String): Int {
        return CURVES.find { it.jwkName == curveName }?.coordinateBytes
            ?: CURVE_BP_256.coordinateBytes
    }
}
