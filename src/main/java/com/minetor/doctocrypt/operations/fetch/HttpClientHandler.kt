/*
 * Sends GET and POST requests through one Apache HttpClient, built on first use from the TLS
 * context and cipher suites of the given TlsConnection, and returns the status, headers, body and
 * URI as an HttpResult. Both public methods pass their arguments to performHttpRequest, which
 * builds the URI and request, runs it and turns failures into this package's exception types.
 * Every request shares the same client until close releases it.
 */
package com.minetor.doctocrypt.operations.fetch

import java.io.IOException
import java.net.URI
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils

/**
 * Handles HTTP client operations for GET and POST requests
 */
class HttpClientHandler(
    private val tlsConnection: TlsConnection,
    private val connectTimeoutSeconds: Int = 90
) : AutoCloseable {
    
    /**
     * Kotlin's lazy runs this block on the first request and caches the result; if the block
     * throws, nothing is cached and the next access tries again.
     */
    private val httpClient: CloseableHttpClient by lazy {
        try {
            // Seconds are turned into milliseconds, so the default 90 gives 90000 ms for
            // connecting and for each wait on socket data.
            val requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutSeconds * 1000)
                .setSocketTimeout(connectTimeoutSeconds * 1000)
                .build()
            
            val sslSocketFactory = SSLConnectionSocketFactory(
                tlsConnection.getSSLContext(),
                null,
                tlsConnection.getCipherSuites(),
                NoopHostnameVerifier()
            )

            // With redirects off, a 3xx response comes back as an ordinary HttpResult. The retry
            // handler allows one retry after an IOException, but not for a request that was
            // already sent.
            HttpClientBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .setDefaultRequestConfig(requestConfig)
                .disableRedirectHandling()
                .setRetryHandler(DefaultHttpRequestRetryHandler(1, false))
                .build()
        } catch (e: TlsException) {
            throw e // Re-throw TLS exceptions as-is
        } catch (e: Exception) {
            throw ConfigurationException("Failed to create HTTP client: ${e.message}", e)
        }
    }
    
    /**
     * Perform HTTP GET request
     */
    fun performGetRequest(host: String, port: Int, path: String, headers: Map<String, String> = emptyMap()): HttpResult {
        return performHttpRequest("GET", host, port, path, null, headers)
    }
    
    /**
     * Perform HTTP POST request
     */
    fun performPostRequest(host: String, port: Int, path: String, body: String?, headers: Map<String, String> = emptyMap()): HttpResult {
        return performHttpRequest("POST", host, port, path, body, headers)
    }
    
    /**
     * Perform HTTP request (GET or POST)
     */
    private fun performHttpRequest(method: String, host: String, port: Int, path: String, body: String?, headers: Map<String, String> = emptyMap()): HttpResult {
        return try {
            // Only the port picks the scheme: 443 gives https, and any other port, 8443 included,
            // gives plain http, so the TLS setup is used only on port 443.
            val scheme = if (port == 443) "https" else "http"
            val uri = URI.create("$scheme://$host:$port$path")
            
            val httpRequest: HttpRequestBase = when (method.uppercase()) {
                "GET" -> HttpGet(uri).apply {
                    addHeader("User-Agent", "EccHttpClient/1.0")
                    addHeader("Content-Type", "text/xml;charset=utf-8")

                    // setHeader replaces a default of the same name, so a caller's Content-Type
                    // takes the place of text/xml instead of adding a second header.
                    headers.forEach { (name, value) -> setHeader(name, value) }
                }
                "POST" -> HttpPost(uri).apply {
                    addHeader("User-Agent", "EccHttpClient/1.0")
                    addHeader("Content-Type", "text/xml;charset=utf-8")

                    headers.forEach { (name, value) -> setHeader(name, value) }

                    // A null body is sent as an empty body.
                    entity = StringEntity(body ?: "", Charsets.UTF_8)
                }
                else -> throw ConfigurationException("Unsupported HTTP method: $method")
            }
            
            // use closes the response after the body has been read.
            httpClient.execute(httpRequest).use { response ->
                val statusCode = response.statusLine.statusCode
                
                // Repeated headers are kept together; two Set-Cookie headers become one key
                // holding a list of two values. Names keep the case the server sent, so map
                // lookups must match that case.
                val responseHeaders = response.allHeaders.groupBy({ it.name }) { it.value }
                
                val responseBody = response.entity?.let { entity ->
                    EntityUtils.toString(entity, Charsets.UTF_8)
                } ?: ""
                
                HttpResult(
                    statusCode = statusCode,
                    headers = responseHeaders,
                    body = responseBody,
                    uri = uri
                )
            }
        } catch (e: HttpException) {
            throw e // Re-throw HTTP exceptions as-is
        } catch (e: ConfigurationException) {
            throw e // Re-throw configuration exceptions as-is
        } catch (e: IOException) {
            // Network failures from execute or from reading the body surface as
            // ConnectionException; anything else not caught above becomes HttpException.
            throw ConnectionException("Network connection failed: ${e.message}", e)
        } catch (e: Exception) {
            throw HttpException("HTTP request failed: ${e.message}", e)
        }
    }
    
    override fun close() {
        // If no request was ever made, this line builds the client first, so close can throw the
        // same exceptions as a first request.
        httpClient.close()
    }
}
