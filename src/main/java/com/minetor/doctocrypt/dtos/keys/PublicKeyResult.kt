/*
 * Wraps one PublicEncryptionKey in a result whose only property is public.
 */
package com.minetor.doctocrypt.dtos.keys

data class PublicKeyResult(val public: PublicEncryptionKey)
