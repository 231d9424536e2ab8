/*
 * Starts one local HTTPS server for the whole class, then runs fetch through runCli. Each test
 * checks the JSON fetch prints and what the server recorded in seen. The server demands a client
 * certificate chained to the test CA, and serverSuites can narrow its cipher suites for a single
 * test. Cached clients in FetchHttpClientCache carry over between tests and are cleared once all
 * of them have run.
 */
package com.minetor.doctocrypt.cli.commands.fetch

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.operations.fetch.FetchHttpClientCache
import com.minetor.doctocrypt.runCli
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Runs fetch against an HTTPS server on 127.0.0.1:443 (the only port the code speaks https on) that
 * demands a brainpoolP256r1 client certificate issued by a test CA.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FetchCommandTest {
    /**
     * Every key here is on brainpoolP256r1, and the CA certificate is self-signed and marked as a
     * CA.
     */
    private val caKey = TestKeys.keyPair("brainpoolP256r1")
    private val ca = TestKeys.certificate(caKey, "test-ca", ca = true)
    private val serverKey = TestKeys.keyPair("brainpoolP256r1")
    private val clientKey = TestKeys.keyPair("brainpoolP256r1")
    /**
     * The issuer name "test-ca" matches the CA's subject, so the client certificate chains to the
     * CA the server trusts.
     */
    private val clientCert = TestKeys.certificate(clientKey, "client", caKey, "test-ca")
    private lateinit var server: HttpsServer

    /** What the server saw of the last request. */
    private val seen = mutableMapOf<String, String>()

    /** The cipher suites the server accepts; null leaves the provider's. */
    private var serverSuites: Array<String>? = null

    /**
     * load(null, null) makes an empty store, which KeyStore needs before entries can be set; the
     * certificates become trusted entries named c0, c1 and so on.
     */
    private fun store(vararg certificates: X509Certificate) = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        certificates.forEachIndexed { index, certificate -> setCertificateEntry("c$index", certificate) }
    }

    @BeforeAll
    fun startServer() {
        // The CA goes into a temporary PKCS12 file named by the JVM-wide trust store properties,
        // so a client that builds its trust from the default settings accepts the server's
        // certificate.
        val trustStore = File.createTempFile("test-ca", ".p12").apply { deleteOnExit() }
        trustStore.outputStream().use { store(ca).store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val provider = BouncyCastleJsseProvider()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", serverKey.private, "pw".toCharArray(), arrayOf(TestKeys.certificate(serverKey, "127.0.0.1", caKey, "test-ca"), ca))
        }
        // The server side uses the Bouncy Castle JSSE provider and trusts only the test CA when it
        // checks client certificates.
        val context = SSLContext.getInstance("TLSv1.2", provider).apply {
            init(
                KeyManagerFactory.getInstance("PKIX", provider).apply { init(keyStore, "pw".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX", provider).apply { init(store(ca)) }.trustManagers,
                null,
            )
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = object : HttpsConfigurator(context) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(context.defaultSSLParameters.apply {
                    // With needClientAuth set, the handshake fails unless the client sends a
                    // certificate the trust managers accept.
                    needClientAuth = true
                    protocols = arrayOf("TLSv1.2")
                    serverSuites?.let { cipherSuites = it }
                })
            }
        }
        // Each request overwrites seen, so the tests read only the last request's values; a
        // missing X-A header is stored as an empty string.
        server.createContext("/") { exchange ->
            seen["method"] = exchange.requestMethod
            seen["body"] = exchange.requestBody.readBytes().decodeToString()
            seen["X-A"] = exchange.requestHeaders.getFirst("X-A") ?: ""
            seen["client"] = (exchange as HttpsExchange).sslSession.peerPrincipal.name
            val answer = "<sds/>".toByteArray()
            exchange.responseHeaders.add("X-Test", "yes")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    @AfterAll
    fun stopServer() {
        // Empties the client cache that this class's fetches filled, before the server goes away.
        FetchHttpClientCache.clear()
        server.stop(0)
    }

    private fun base64Pem(value: Any) = Base64.getEncoder().encodeToString(TestKeys.pem(value).toByteArray())

    /**
     * The defaults give a client the server accepts; any extra options come after the fixed ones.
     */
    private fun fetch(vararg options: String, key: Any = clientKey.private, cert: Any = clientCert) = runCli(
        "fetch", "--host", "127.0.0.1", "--private-key", base64Pem(key), "--certificate", base64Pem(cert), *options,
    )

    @Test
    fun `GET returns the server's answer as JSON`() {
        val result = fetch("--path", "/connector.sds")

        assertEquals(0, result.exitCode, result.err)
        val json = ObjectMapper().readTree(result.out)
        assertEquals(200, json["status"].asInt())
        // The JDK server stores header names with only the first letter capitalized, so X-Test
        // arrives as X-test.
        assertEquals("yes", json["headers"]["X-test"][0].asText())
        assertEquals("<sds/>", json["body"].asText())
        assertEquals("https://127.0.0.1:443/connector.sds", json["uri"].asText())
        assertEquals("GET", seen["method"])
        assertEquals("CN=client", seen["client"])
    }

    @Test
    fun `POST sends the decoded body and the header value after the first colon`() {
        val body = Base64.getEncoder().encodeToString("<request/>".toByteArray())

        // The header is split at its first colon only, which gives X-A the value "b: c".
        val result = fetch("--method", "POST", "--body", body, "--header", "X-A: b: c")

        assertEquals(0, result.exitCode, result.err)
        assertEquals("POST", seen["method"])
        assertEquals("<request/>", seen["body"])
        assertEquals("b: c", seen["X-A"])
    }

    @Test
    fun `bad header, bad method, untrusted client and a suite outside the chosen ones fail`() {
        val stranger = TestKeys.keyPair("brainpoolP256r1")
        // Each failing fetch is paired with text its standard error must contain. The stranger's
        // self-signed certificate is not trusted by the server, and its empty text means only the
        // exit code is checked.
        listOf(
            fetch("--header", "X-A=b") to "Invalid header format",
            fetch("--method", "PUT") to "Unsupported HTTP method: PUT",
            fetch(key = stranger.private, cert = TestKeys.certificate(stranger, "stranger")) to "",
        ).forEach { (result, message) ->
            assertEquals(1, result.exitCode, result.out)
            assertTrue(result.err.contains(message), result.err)
        }

        // With the server limited to this one CBC suite, the handshake is expected to fail. The
        // finally block restores the default, because the other tests share this instance.
        serverSuites = arrayOf("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256")
        try {
            assertEquals(1, fetch().exitCode)
        } finally {
            serverSuites = null
        }
    }

    @Test
    fun `the cache keeps one client per host, port and key material`() {
        val (key, cert) = base64Pem(clientKey.private) to base64Pem(clientCert)

        val first = FetchHttpClientCache.getOrCreate("127.0.0.1", 443, key, cert)

        // The same host, port, key and certificate give back the same client; changing only the
        // port gives a different one.
        assertSame(first, FetchHttpClientCache.getOrCreate("127.0.0.1", 443, key, cert))
        assertNotSame(first, FetchHttpClientCache.getOrCreate("127.0.0.1", 8443, key, cert))
    }

    @Test
    fun `a fetch with a bad key leaves no closed client behind for the next one`() {
        // The first fetch fills the cache, and the second fails because it passes the certificate
        // as the private key. The third, with the same material as the first, must still succeed.
        assertEquals(0, fetch().exitCode)
        assertEquals(1, fetch(key = clientCert).exitCode)

        val again = fetch()

        assertEquals(0, again.exitCode, again.err)
    }
}
