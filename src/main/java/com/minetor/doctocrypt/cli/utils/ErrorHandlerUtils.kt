package com.minetor.doctocrypt.cli.utils

/**
 * Utility functions for consistent error handling and formatting across CLI commands.
 */
object ErrorHandlerUtils {

    /**
     * Formats an exception message for user-friendly display by removing technical prefixes.
     *
     * @param e The exception to format
     * @param prefix Optional prefix to prepend to the error message
     * @return Formatted error message
     */
    fun formatErrorMessage(e: Exception, prefix: String? = null): String {
        // A null message falls back to fixed text, so the result is never empty for lack of a
        // message.
        val rawMessage = e.message ?: "An unexpected issue occurred"

        // Remove common technical prefixes to make error messages more user-friendly
        val withoutException = rawMessage.replace(Regex("^[A-Za-z0-9_.$]+Exception:\\s*"), "")
        // Only one leading class-name prefix of each kind is stripped, Exception first;
        // "java.io.IOException: disk full" becomes "disk full".
        val cleanMessage = withoutException.replace(Regex("^[A-Za-z0-9_.$]+Error:\\s*"), "").trim()

        // An empty prefix is still used, giving ": message".
        return if (prefix != null) {
            "$prefix: $cleanMessage"
        } else {
            cleanMessage
        }
    }
}
