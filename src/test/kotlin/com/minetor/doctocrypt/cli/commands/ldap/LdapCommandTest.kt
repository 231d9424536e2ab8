/*
 * Runs the CLI's ldap commands end to end against an UnboundID in-memory directory served over TLS
 * on the loopback address. Because of the per-class lifecycle, one server is started once in
 * startServer and shut down once in stopServer, and every test uses it. The keys and certificates
 * that server needs are built as fields before startServer runs. Each search call passes the
 * client keystore and its password, then the test checks exit code, stdout and stderr. An
 * interceptor copies each request's dereference policy into derefPolicy, which the alias
 * assertions read after each search.
 */
package com.minetor.doctocrypt.cli.commands.ldap

import com.fasterxml.jackson.databind.ObjectMapper
import com.minetor.doctocrypt.TestKeys
import com.minetor.doctocrypt.runCli
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor
import com.unboundid.ldap.sdk.DereferencePolicy
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Runs ldap search against an in-memory directory whose LDAPS listener, on LDAPS's own port 636,
 * demands a client certificate issued by a test CA.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LdapCommandTest {
    /**
     * URL-safe encoder with padding; the keystore, its password and the fingerprint are all passed
     * to the CLI in this form.
     */
    private val base64Url = Base64.getUrlEncoder()
    /**
     * The CA key signs both the server and the client certificate, so one CA entry is enough for
     * either side to trust the other.
     */
    private val caKey = TestKeys.keyPair("secp256r1")
    private val ca = TestKeys.certificate(caKey, "ldap-ca", ca = true)
    private val serverKey = TestKeys.keyPair("secp256r1")
    private val serverCert = TestKeys.certificate(serverKey, "localhost", caKey, "ldap-ca")
    private val clientKey = TestKeys.keyPair("secp256r1")
    /**
     * A PKCS12 store holding the client key and its CA-issued certificate, serialised to bytes
     * under "secret"; the entry password is the same as the store password.
     */
    private val keystore = ByteArrayOutputStream().also {
        KeyStore.getInstance("PKCS12").apply {
            // load(null, null) initialises an empty store; without it setKeyEntry throws because
            // the store is not loaded.
            load(null, null)
            setKeyEntry("client", clientKey.private, "secret".toCharArray(), arrayOf(TestKeys.certificate(clientKey, "client", caKey, "ldap-ca")))
        }.store(it, "secret".toCharArray())
    }.toByteArray()
    private lateinit var server: InMemoryDirectoryServer

    /** The alias dereferencing that the last search asked for. */
    private var derefPolicy: DereferencePolicy? = null

    @BeforeAll
    fun startServer() {
        // The SSLContext and both manager factories come from BCJSSE, so the server's side of the
        // handshake runs on that provider.
        val provider = BouncyCastleJsseProvider()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // The chain sent to clients is the server certificate followed by the CA.
            setKeyEntry("server", serverKey.private, "pw".toCharArray(), arrayOf(serverCert, ca))
        }
        // The server's only trust anchor is the CA, so a client certificate not issued by caKey is
        // rejected.
        val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }
        val context = SSLContext.getInstance("TLS", provider).apply {
            init(
                KeyManagerFactory.getInstance("PKIX", provider).apply { init(keyStore, "pw".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX", provider).apply { init(trustStore) }.trustManagers,
                null,
            )
        }
        val config = InMemoryDirectoryServerConfig("dc=data,dc=vzd").apply {
            addInMemoryOperationInterceptor(object : InMemoryOperationInterceptor() {
                override fun processSearchRequest(request: InMemoryInterceptedSearchRequest) {
                    // Overwritten on every search and never reset, so it always holds the policy
                    // of the most recent search from any test.
                    derefPolicy = request.request.dereferencePolicy
                }
            })
            setListenerConfigs(
                InMemoryListenerConfig.createLDAPSConfig(
                    "ldaps", InetAddress.getLoopbackAddress(), 636, context.serverSocketFactory, null, true, true,
                ),
            )
        }
        server = InMemoryDirectoryServer(config)
        // The base entry is added first, because the entries below need their parent to exist.
        server.add("dn: dc=data,dc=vzd", "objectClass: domain", "dc: data")
        // Alice has two mail values and a description with quotes and a backslash, which the JSON
        // test expects back unchanged.
        server.add("dn: cn=Alice Doc,dc=data,dc=vzd", "objectClass: inetOrgPerson", "cn: Alice Doc", "sn: Doc",
            "mail: alice@example.org", "mail: alice@praxis.example", "description: says \"hi\" \\ back")
        // Bob has a single mail, which the JSON test expects as a plain string rather than an
        // array.
        server.add("dn: cn=Bob Nurse,dc=data,dc=vzd", "objectClass: inetOrgPerson", "cn: Bob Nurse", "sn: Nurse",
            "mail: bob@example.org")
        // Listening starts only after all entries exist, so no search can see a partial directory.
        server.startListening()
    }

    @AfterAll
    fun stopServer() = server.shutDown(true)

    private fun search(vararg options: String, host: String = "127.0.0.1") = runCli(
        "ldap", "search", "-h", host, "-p", server.listenPort.toString(),
        "-k", base64Url.encodeToString(keystore), "--kp", base64Url.encodeToString("secret".toByteArray()), *options,
    )

    @Test
    fun `search gives each entry's dn and mails as JSON`() {
        // (mail=*) matches Alice and Bob but not the base domain entry, which has no mail.
        val result = search("--filter", "(mail=*)", "-a", "cn,mail,description")

        assertEquals(0, result.exitCode, result.err)
        // Entries are keyed by dn, so the order the server returns them in does not matter.
        val entries = ObjectMapper().readTree(result.out)["searchEntries"].associateBy { it["dn"].asText() }
        assertEquals(setOf("cn=Alice Doc,dc=data,dc=vzd", "cn=Bob Nurse,dc=data,dc=vzd"), entries.keys)
        assertEquals(listOf("alice@example.org", "alice@praxis.example"), entries.getValue("cn=Alice Doc,dc=data,dc=vzd")["mail"].map { it.asText() })
        assertEquals("bob@example.org", entries.getValue("cn=Bob Nurse,dc=data,dc=vzd")["mail"].asText())
        assertEquals("says \"hi\" \\ back", entries.getValue("cn=Alice Doc,dc=data,dc=vzd")["description"].asText())
    }

    @Test
    fun `table and CSV layouts, size limit, scope and alias dereferencing`() {
        val table = search("--filter", "(mail=*)", "-o", "TABLE")
        val csv = search("--filter", "(cn=Alice Doc)", "-a", "cn,mail", "-o", "CSV")
        val limited = search("--filter", "(mail=*)", "--size-limit", "1", "-o", "CSV")
        val scoped = search("-s", "base", "-o", "CSV")

        assertTrue(table.out.startsWith("DN\t\tMails\t\tAttributes"), table.out)
        assertTrue(table.out.contains("bob@example.org"), table.out)
        // DN and Mails are quoted, several mails are joined by ";", and AttributeCount is 2 for
        // the requested cn and mail.
        assertEquals("DN,Mails,AttributeCount\n\"cn=Alice Doc,dc=data,dc=vzd\",\"alice@example.org;alice@praxis.example\",2\n", csv.out)
        // With a size limit of 1, the CSV has the header plus one row, giving 2 non-blank lines.
        assertEquals(2, limited.out.lines().filter { it.isNotBlank() }.size, limited.out)
        // Base scope with no filter returns only dc=data,dc=vzd, which has no mail, so Mails is ""
        // and the count of 2 covers objectClass and dc.
        assertEquals("DN,Mails,AttributeCount\n\"dc=data,dc=vzd\",\"\",2\n", scoped.out)
        mapOf("never" to DereferencePolicy.NEVER, "search" to DereferencePolicy.SEARCHING, "find" to DereferencePolicy.FINDING)
            .forEach { (option, policy) ->
                assertEquals(0, search("--deref-aliases", option, "-o", "CSV").exitCode)
                assertEquals(policy, derefPolicy)
            }
    }

    @Test
    fun `the server fingerprint is checked and an unknown layout is refused`() {
        // SHA-256 of the DER server certificate as lowercase hex pairs joined by colons, such as
        // "0a:ff:...".
        val hex = MessageDigest.getInstance("SHA-256").digest(serverCert.encoded).joinToString(":") { "%02x".format(it) }
        fun verified(fingerprint: String) =
            search("--verify-server-identity", "--fingerprint", base64Url.encodeToString(fingerprint.toByteArray()), "-o", "CSV")

        val right = verified(hex)
        // The first byte becomes 00, or 11 if it already was 00, so the wrong fingerprint always
        // differs from the right one.
        val wrong = verified(hex.replaceRange(0, 2, if (hex.startsWith("00")) "11" else "00"))
        val unknown = search("-o", "XML")

        assertEquals(0, right.exitCode, right.err)
        assertTrue(right.out.contains("cn=Alice Doc"), right.out)
        assertEquals(1, wrong.exitCode)
        assertTrue(wrong.err.contains("LDAP search failed"), wrong.err)
        assertEquals(1, unknown.exitCode)
        assertTrue(unknown.err.contains("Unsupported output format: XML"), unknown.err)
    }

    @Test
    fun `a server verified against the trust store must bear the host's name`() {
        // A temporary PKCS12 file holding only the CA, which the javax.net.ssl system properties
        // below make the default trust store.
        val trustStore = File.createTempFile("ldap-ca", ".p12").apply { deleteOnExit() }
        trustStore.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }.store(it, "changeit".toCharArray())
        }
        val names = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        // Earlier values are kept so that the finally block restores them, clearing any that were
        // unset, and later tests see the JVM unchanged.
        val before = names.associateWith { System.getProperty(it) }
        val (named, byAddress) = try {
            names.zip(listOf(trustStore.path, "changeit", "PKCS12")).forEach { (name, value) -> System.setProperty(name, value) }
            // Both searches verify the server identity without a fingerprint; the first connects
            // by name, the second by the default address 127.0.0.1.
            search("--verify-server-identity", "-o", "CSV", host = "localhost") to search("--verify-server-identity", "-o", "CSV")
        } finally {
            before.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        }

        assertEquals(0, named.exitCode, named.err)
        assertTrue(named.out.contains("cn=Alice Doc"), named.out)
        assertEquals(1, byAddress.exitCode, byAddress.out)
    }

    @Test
    fun `validate reports BCJSSE and its ECC cipher suites`() {
        // validate is run without host options; the test expects it to report on BCJSSE and its
        // ECC cipher suites.
        val json = runCli("ldap", "validate", "-o", "json")
        val table = runCli("ldap", "validate", "-o", "TABLE", "-v")

        assertEquals(0, json.exitCode, json.err)
        val report = ObjectMapper().readTree(json.out)
        assertTrue(report["bcjsse_available"].asBoolean())
        assertTrue(report["total_ecc_ciphers"].asInt() > 0, json.out)
        assertFalse(report.has("error"), json.out)
        assertEquals(0, table.exitCode, table.err)
        // In table output, the providers are listed as indented dash items under the "Security
        // Providers:" heading.
        assertTrue(table.out.contains("Security Providers:\n  - "), table.out)
        assertTrue(table.out.contains("BCJSSE"), table.out)
    }
}
