/*
 * Thrown by FetchHttpClient for malformed header strings and unsupported HTTP methods.
 */
package com.minetor.doctocrypt.operations.fetch

class ConfigurationException(message: String, cause: Throwable? = null) : HttpClientException(message, cause)
