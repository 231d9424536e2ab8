package com.minetor.doctocrypt.cli.utils

import com.minetor.doctocrypt.dtos.keys.PrivateEncryptionKey
import com.minetor.doctocrypt.dtos.keys.PublicEncryptionKey
import java.io.File
import java.util.Base64

/**
 * Utility functions for JWK command operations including formatting and output handling.
 */
object JWKCommandUtils {

    /**
     * Formats a public key for display output.
     *
     * @param publicKey The public key to format
     * @return Formatted string representation of the public key
     */
    fun formatPublicKey(publicKey: PublicEncryptionKey): String {
        return buildString {
            appendLine("  Use: ${publicKey.use}")
            appendLine("  Kid: ${publicKey.kid}")
            appendLine("  Key Type: ${publicKey.kty}")
            appendLine("  Curve: ${publicKey.crv}")
            // Coordinates use unpadded base64url, the JWK encoding, so they can be copied straight
            // into a JWK.
            appendLine("  X Coordinate: ${Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey.x)}")
            appendLine("  Y Coordinate: ${Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey.y)}")

            // Add x5t (thumbprint) if present
            if (publicKey.x5t != null) {
                appendLine("  X5t: ${publicKey.x5t}")
            }

            // Add x5c (certificate chain) if present
            if (publicKey.x5c != null) {
                // The !! relies on the null check above; x5c is read again here, so it must not
                // change between the check and this read.
                appendLine("  X5c (${publicKey.x5c!!.size} cert(s)):")
                publicKey.x5c!!.forEachIndexed { index, cert ->
                    appendLine("    [$index]: $cert")
                }
            }
        }
    }

    /**
     * Formats a private key for display output.
     *
     * @param privateKey The private key to format
     * @return Formatted string representation of the private key
     */
    fun formatPrivateKey(privateKey: PrivateEncryptionKey): String {
        return buildString {
            appendLine("  Use: ${privateKey.use}")
            appendLine("  Kid: ${privateKey.kid}")
            appendLine("  Key Type: ${privateKey.kty}")
            appendLine("  Curve: ${privateKey.crv}")
            appendLine("  X Coordinate: ${Base64.getUrlEncoder().withoutPadding().encodeToString(privateKey.x)}")
            appendLine("  Y Coordinate: ${Base64.getUrlEncoder().withoutPadding().encodeToString(privateKey.y)}")
            // The private scalar is printed in full, so this output holds secret key material
            // wherever it is written.
            appendLine("  D Value: ${Base64.getUrlEncoder().withoutPadding().encodeToString(privateKey.d)}")

            // Add x5t (thumbprint) if present
            if (privateKey.x5t != null) {
                appendLine("  X5t: ${privateKey.x5t}")
            }

            // Add x5c (certificate chain) if present
            if (privateKey.x5c != null) {
                appendLine("  X5c (${privateKey.x5c!!.size} cert(s)):")
                // Certificates are printed as stored, one per line, indexed from 0 in chain order.
                privateKey.x5c!!.forEachIndexed { index, cert ->
                    appendLine("    [$index]: $cert")
                }
            }
        }
    }

    /**
     * Writes content to a file or prints to standard output.
     *
     * @param output The content to write
     * @param outputFile Optional output file
     * @param successMessage Message to display on successful file write
     */
    fun writeOutputOrPrint(output: String, outputFile: File?, successMessage: String) {
        if (outputFile != null) {
            // Overwrites any existing file and throws on write failure, so the success message
            // only prints after a complete write.
            outputFile.writeText(output)
            println(successMessage)
        } else {
            // print, not println: formatted keys already end with a newline from appendLine.
            print(output)
        }
    }
}
