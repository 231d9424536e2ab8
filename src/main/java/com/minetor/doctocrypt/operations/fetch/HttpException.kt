package com.minetor.doctocrypt.operations.fetch

/**
 * HTTP-related exceptions
 */
class HttpException(message: String, cause: Throwable? = null) : HttpClientException(message, cause)
