/*
 * Renders a KeyPairResult either as human-readable text, delegated to JWKCommandUtils, or as a
 * hand-built JSON document that nests publicKey and privateKey objects under keyPair. The JSON
 * path re-encodes the stored coordinate and scalar bytes as unpadded base64url. It emits the
 * optional x5t, x5c and alg fields only when they are non-null.
 */
package com.minetor.doctocrypt.operations.keys

import com.minetor.doctocrypt.cli.utils.JWKCommandUtils
import com.minetor.doctocrypt.dtos.keys.KeyPairResult
import java.util.Base64
import java.util.Locale

object JWKFormatter {
    /**
     * Format a key pair for output based on the specified format
     */
    fun formatKeyPair(result: KeyPairResult, format: String = "cli"): String {
        // Lower-casing with Locale.ROOT means "JSON" or "Cli" are accepted whatever the default
        // locale is; any other value throws, and "cli" is used when no format is passed.
        return when (format.lowercase(Locale.ROOT)) {
            "cli", "text" -> formatAsText(result)
            "json" -> formatAsJson(result)
            else -> throw IllegalArgumentException("Unsupported format: $format. Supported formats: cli, text, json")
        }
    }

    private fun formatAsJson(result: KeyPairResult): String {
        return buildString {
            appendLine("{")
            appendLine("  \"keyPair\": {")
            appendLine("    \"publicKey\": {")
            appendLine("      \"use\": \"${result.public.use}\",")
            appendLine("      \"kid\": \"${result.public.kid}\",")
            appendLine("      \"kty\": \"${result.public.kty}\",")
            appendLine("      \"crv\": \"${result.public.crv}\",")
            appendLine("      \"x\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.public.x)}\",")
            // The last mandatory field is written without a newline so that each optional field
            // below can first close it with a comma; when none is present, the appendLine after
            // the block closes it bare, so the JSON never gets a trailing comma.
            append("      \"y\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.public.y)}\"")
            result.public.x5t?.let { appendLine(",") ; append("      \"x5t\": \"$it\"") }
            result.public.x5c?.let {
                appendLine(",")
                // Certificates are wrapped in quotes as given and joined into a single-line array.
                val x5cArray = it.joinToString(",") { cert -> "\"$cert\"" }
                append("      \"x5c\": [$x5cArray]")
            }
            result.public.alg?.let {
                appendLine(",")
                append("      \"alg\": \"$it\"")
            }
            appendLine()
            appendLine("    },")
            appendLine("    \"privateKey\": {")
            appendLine("      \"use\": \"${result.private.use}\",")
            appendLine("      \"kid\": \"${result.private.kid}\",")
            appendLine("      \"kty\": \"${result.private.kty}\",")
            appendLine("      \"crv\": \"${result.private.crv}\",")
            appendLine("      \"x\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.x)}\",")
            appendLine("      \"y\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.y)}\",")
            // Uses the same comma scheme as the public block, with d as the last mandatory field.
            append("      \"d\": \"${Base64.getUrlEncoder().withoutPadding().encodeToString(result.private.d)}\"")
            result.private.x5t?.let { appendLine(",") ; append("      \"x5t\": \"$it\"") }
            result.private.x5c?.let {
                appendLine(",")
                val x5cArray = it.joinToString(",") { cert -> "\"$cert\"" }
                append("      \"x5c\": [$x5cArray]")
            }
            result.private.alg?.let {
                appendLine(",")
                append("      \"alg\": \"$it\"")
            }
            appendLine()
            appendLine("    }")
            appendLine("  }")
            append("}")
        }
    }

    private fun formatAsText(result: KeyPairResult): String {
        return buildString {
            appendLine("Loaded Key Pair:")
            appendLine()
            appendLine("Public Key:")
            append(JWKCommandUtils.formatPublicKey(result.public))
            appendLine()
            appendLine("Private Key:")
            // No newline is added after the private key, so the result ends where the output of
            // formatPrivateKey ends.
            append(JWKCommandUtils.formatPrivateKey(result.private))
        }
    }
}
