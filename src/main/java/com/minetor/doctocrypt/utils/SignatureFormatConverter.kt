package com.minetor.doctocrypt.utils

import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.crypto.impl.ECDSA

/**
 * Utility object for converting between different signature formats.
 *
 * ECDSA signatures can be represented in two formats:
 * - IEEE P1363: Raw concatenation of R and S integers (JOSE format) - 64 bytes for P-256
 * - DER (ASN.1): Variable-length encoding with SEQUENCE { R, S } structure
 */
object SignatureFormatConverter {

  /**
   * Converts an IEEE P1363 signature (JOSE format) to DER format.
   *
   * @param signature the signature in IEEE P1363 format (R || S concatenation)
   * @return the signature in DER format
   * @throws IllegalArgumentException if the input is not a valid signature
   */
  fun ieeeP1363ToDER(signature: ByteArray): ByteArray =
      try {
        ECDSA.transcodeSignatureToDER(signature)
      } catch (e: JOSEException) {
        // Callers only need to handle IllegalArgumentException. The cause keeps the JOSE detail.
        throw IllegalArgumentException(
            "Failed to convert IEEE P1363 signature to DER: ${e.message}",
            e,
        )
      }

  /**
   * Converts a DER format signature to IEEE P1363 format (JOSE format).
   *
   * @param derSignature the signature in DER format
   * @return the signature in IEEE P1363 format (R || S concatenation)
   * @throws IllegalArgumentException if the input is not a valid DER signature
   */
  fun derToIEEEP1363(derSignature: ByteArray): ByteArray =
      try {
        // Determine expected length based on curve (P-256, P-384, P-521)
        // For now, we'll handle the common cases
        val estimatedLength =
            when {
              // The largest P-256 DER signature is 72 bytes: a 2-byte SEQUENCE header plus two
              // INTEGERs of up to 33 bytes, each with a 2-byte header.
              derSignature.size <= 72 -> 64 // P-256
              // The P-384 limit is 2 + 2 × (2 + 49) = 104 bytes.
              derSignature.size <= 104 -> 96 // P-384
              else -> 132 // P-521
            }
        // The output is R and S, each left-padded to half of estimatedLength.
        ECDSA.transcodeSignatureToConcat(
            derSignature,
            estimatedLength,
        )
      } catch (e: JOSEException) {
        throw IllegalArgumentException(
            "Failed to convert DER signature to IEEE P1363: ${e.message}",
            e,
        )
      }
}
