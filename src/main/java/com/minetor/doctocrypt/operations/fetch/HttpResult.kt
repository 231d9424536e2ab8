package com.minetor.doctocrypt.operations.fetch

import java.net.URI

/**
 * Represents the result of an HTTP request
 */
data class HttpResult(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: String,
    val uri: URI
)
