/*
 * Pairs a curve's JWK name with its Bouncy Castle name and sizes.
 */
package com.minetor.doctocrypt.dtos.keys

internal data class CurveSpec(
    val jwkName: String,
    val bouncyCastleName: String,
    val fieldSizeBits: Int,
    val coordinateBytes: Int,
)
