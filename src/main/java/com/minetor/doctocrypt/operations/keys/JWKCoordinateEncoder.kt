package com.minetor.doctocrypt.operations.keys

import java.util.Base64

object JWKCoordinateEncoder {
    fun encodeCoordinate(bytes: ByteArray, targetSize: Int): String {
        val normalizedBytes = when {
            // If we have too many bytes, remove leading zeros and keep the last targetSize bytes
            bytes.size > targetSize -> {
                // BigInteger.toByteArray adds a sign byte, so a 32-byte coordinate can arrive as
                // 33 bytes; stripping leading zeros then taking the last targetSize bytes yields
                // exactly targetSize when the value fits.
                bytes.dropWhile { it == 0.toByte() }
                    .takeLast(targetSize)
                    .toByteArray()
            }
            // If we have too few bytes, add leading zeros
            bytes.size < targetSize -> {
                ByteArray(targetSize).also {
                    // Right-aligns the value so the missing high-order bytes stay zero, e.g. 31
                    // bytes into 32 leaves index 0 as 0x00.
                    System.arraycopy(bytes, 0, it, targetSize - bytes.size, bytes.size)
                }
            }
            // Just right
            else -> bytes
        }
        // Output is unpadded base64url, as JWK coordinates require; 32 bytes encode to 43
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(normalizedBytes)
    }
}
