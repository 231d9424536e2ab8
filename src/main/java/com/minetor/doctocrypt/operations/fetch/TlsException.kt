package com.minetor.doctocrypt.operations.fetch

/**
 * Exception thrown for TLS/SSL configuration errors.
 *
 * This exception is raised when issues occur with TLS setup, certificate handling,
 * or SSL context configuration.
 */
public class TlsException(
    message: String,
    cause: Throwable? = null,
) : HttpClientException(message, cause)
