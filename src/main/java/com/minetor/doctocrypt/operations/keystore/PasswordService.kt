/*
 * Builds 16-character random passwords, drawing each character uniformly from CHAR_SET with one
 * shared SecureRandom.
 */
package com.minetor.doctocrypt.operations.keystore

import java.security.SecureRandom

public object PasswordService {
    private const val PASSWORD_LENGTH = 16
    private const val CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-_=+[]{}|;:,.<>?"
    private val secureRandom = SecureRandom()

    @JvmStatic
    public fun generate(): String {
        val password = StringBuilder(PASSWORD_LENGTH)

        for (i in 0 until PASSWORD_LENGTH) {
            // nextInt(length) yields an index from 0 to length-1, so every character of CHAR_SET
            // can be picked.
            password.append(CHAR_SET[secureRandom.nextInt(CHAR_SET.length)])
        }

        return password.toString()
    }
}
