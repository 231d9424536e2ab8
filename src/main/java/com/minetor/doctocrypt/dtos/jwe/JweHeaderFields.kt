/*
 * Holds the optional cty, exp and kid values; any may be null.
 */
package com.minetor.doctocrypt.dtos.jwe

internal data class JweHeaderFields(
    val cty: String?,
    val exp: Long?,
    val kid: String?,
)
