/*
 * Sealed root of the fetch client errors. Its subclasses must share its package and module.
 */
package com.minetor.doctocrypt.operations.fetch

sealed class HttpClientException(message: String, cause: Throwable? = null) : Exception(message, cause)
