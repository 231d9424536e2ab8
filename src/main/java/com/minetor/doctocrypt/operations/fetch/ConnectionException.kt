/*
 * Subtype of HttpClientException for connection failures, carrying a message and an optional
 * cause.
 */
package com.minetor.doctocrypt.operations.fetch

class ConnectionException(message: String, cause: Throwable? = null) : HttpClientException(message, cause)
