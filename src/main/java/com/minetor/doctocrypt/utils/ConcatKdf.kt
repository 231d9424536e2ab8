package com.minetor.doctocrypt.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.ceil

/**
 * Implementation of Concat KDF (Key Derivation Function) as specified in NIST SP 800-56A, using
 * SHA-256.
 */
object ConcatKdf {

  /**
   * Derives a symmetric key using Concat KDF.
   *
   * @param sharedSecret The shared secret (Z) from ECDH key agreement
   * @param algorithmId The algorithm identifier
   * @param keyLengthBits The desired key length in bits
   * @param apu The PartyUInfo (agreement PartyUInfo) - public info from sender
   * @param apv The PartyVInfo (agreement PartyVInfo) - public info from recipient
   * @return The derived key bytes
   */
  fun deriveKey(
      sharedSecret: ByteArray,
      algorithmId: String,
      keyLengthBits: Int,
      apu: ByteArray = ByteArray(0),
      apv: ByteArray = ByteArray(0),
  ): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    val hashLenBits = digest.digestLength * 8
    // One SHA-256 round yields 256 bits, so 256 bits needs 1 round and 384 bits needs 2 rounds
    // (512 bits, trimmed below).
    val reps = ceil(keyLengthBits.toDouble() / hashLenBits).toInt()

    // Build OtherInfo according to NIST spec
    val otherInfo = buildOtherInfo(algorithmId, apu, apv, keyLengthBits)

    // Hash operation: H(counter || Z || OtherInfo) for each round
    val derived = ByteArrayOutputStream()
    (1..reps).forEach { counter ->
      val md = MessageDigest.getInstance("SHA-256")
      // The counter starts at 1 and is 4 bytes big-endian. The order counter, Z, OtherInfo is
      // fixed; any change yields a different key.
      md.update(intTo4Bytes(counter))
      md.update(sharedSecret)
      md.update(otherInfo)
      derived.write(md.digest())
    }

    // Keeps only the first keyLengthBits / 8 bytes, e.g. 48 of the 64 bytes for 384 bits; leftover
    // bits that do not fill a whole byte are dropped.
    return derived.toByteArray().copyOf(keyLengthBits / 8)
  }

  /**
   * Builds the OtherInfo parameter according to NIST SP 800-56A.
   *
   * OtherInfo = AlgorithmID || PartyUInfo || PartyVInfo || SuppPubInfo
   */
  private fun buildOtherInfo(
      algorithmId: String,
      apu: ByteArray,
      apv: ByteArray,
      keyLengthBits: Int,
  ): ByteArray {
    val out = ByteArrayOutputStream()

    // AlgorithmID - prepend length (4 bytes) and algorithm ID bytes
    val algBytes = algorithmId.toByteArray(Charsets.US_ASCII)
    // The prefix counts bytes of the US-ASCII encoding, where unmappable characters become '?'
    // bytes.
    out.write(intTo4Bytes(algBytes.size))
    out.write(algBytes)

    // PartyUInfo - prepend length (4 bytes) and PartyUInfo bytes
    out.write(intTo4Bytes(apu.size))
    out.write(apu)

    // PartyVInfo - prepend length (4 bytes) and PartyVInfo bytes
    out.write(intTo4Bytes(apv.size))
    out.write(apv)

    // SuppPubInfo - the key length in bits as 4-byte big-endian integer
    out.write(intTo4Bytes(keyLengthBits))

    // Both parties must produce these exact bytes in this field order, or their derived keys will
    // not match.
    return out.toByteArray()
  }

  /** Converts an integer to 4-byte big-endian array. */
  private fun intTo4Bytes(value: Int): ByteArray =
      ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()
}
