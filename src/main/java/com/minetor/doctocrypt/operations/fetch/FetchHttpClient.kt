/*
 * Sends GET or POST requests to one fixed host and port through an HttpClientHandler and returns
 * each response as a JSON string. request turns "Name: Value" strings into a header map and
 * dispatches on the method. get and post call the handler, then serialize the resulting HttpResult
 * with toJson into status, headers, body and uri fields. The handler and TLS connection are built
 * lazily on first use, so without an injected handler, keyStore and keyStorePassword must be
 * non-null by then. closeQuietly builds the handler if it was never used and swallows any failure,
 * including one from that build.
 */
package com.minetor.doctocrypt.operations.fetch

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Base64

class FetchHttpClient(
    private val host: String,
    private val port: Int = 443,
    private val keyStore: ByteArray? = null,
    private val keyStorePassword: String? = null,
    private val timeout: Int = 90,
    private val httpClientHandler: HttpClientHandler? = null,
) {
    companion object {
        private val OBJECT_MAPPER = ObjectMapper()
    }

    /**
     * The non-null assertions throw NullPointerException on first access if either keystore value
     * is null.
     */
    private val tlsConnection by lazy {
        TlsConnection(
            clientKeystorePassword = keyStorePassword!!,
            clientKeyStore = keyStore!!,
        )
    }

    // Uses the injected handler if given, otherwise one backed by the TLS connection
    private val handler by lazy { httpClientHandler ?: HttpClientHandler(tlsConnection, timeout) }

    fun closeQuietly() {
        runCatching { handler.close() }
    }

    @Throws(HttpClientException::class)
    fun request(
        method: String = "GET",
        body: String? = null,
        path: String = "/",
        headers: List<String> = emptyList(),
    ): String {
        // Each header is split at its first ": ", so "Accept: a: b" gives Accept to "a: b". A
        // later duplicate name overwrites the earlier one in toMap.
        val headersMap =
            headers.mapNotNull {
                val separator = it.indexOf(": ")
                if (separator < 0) {
                    throw ConfigurationException("Invalid header format: '$it'. Expected 'Name: Value'")
                }
                it.substring(0, separator) to it.substring(separator + 2)
            }.toMap()
        // The match ignores case, so "post" is accepted.
        return when (method.uppercase()) {
            "GET" -> this.get(path, headersMap)
            "POST" -> this.post(path, body, headersMap)
            else -> throw ConfigurationException("Unsupported HTTP method: $method")
        }
    }

    @Throws(HttpException::class, TlsException::class, ConnectionException::class, ConfigurationException::class)
    private fun get(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val result =
            handler.performGetRequest(
                host = host,
                port = port,
                path = path,
                headers = headers,
            )

        return result.toJson()
    }

    @Throws(HttpException::class, TlsException::class, ConnectionException::class, ConfigurationException::class)
    private fun post(
        path: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
    ): String {
        // The body arrives Base64-encoded and is sent as UTF-8 text
        val decodedBody =
            body?.let {
                // A null body stays null. Malformed Base64 makes the decoder throw
                // IllegalArgumentException.
                String(
                    Base64.getDecoder().decode(it),
                )
            }
        val result =
            handler.performPostRequest(
                host = host,
                port = port,
                path = path,
                body = decodedBody,
                headers = headers,
            )

        return result.toJson()
    }

    /**
     * Each header name maps to a JSON array holding all of its values in order.
     */
    fun HttpResult.toJson(): String {
        return OBJECT_MAPPER.createObjectNode().also {
            it.put("status", statusCode)

            val headersObject = it.putObject("headers")
            headers.forEach { (key, values) ->
                headersObject.putArray(key).also { array ->
                    values.forEach { value -> array.add(value) }
                }
            }

            it.put("body", body)
            it.put("uri", uri.toString())
        }.let { OBJECT_MAPPER.writeValueAsString(it) }
    }
}
