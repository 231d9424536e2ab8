/*
 * Turns an X.509 certificate and a private key into PEM text once, at construction, and keeps
 * those strings next to the certificate; the private key object itself is not stored as a
 * property. toJson and toString read only these kept values.
 */
package com.minetor.doctocrypt.dtos.keystore

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.Serializable
import java.io.StringWriter
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

open class P12KeyPair(val certificate: X509Certificate, privateKey: PrivateKey) : Serializable {
    val certificateAsPem: String

    val privateKeyAsPem: String

    companion object {
        private val OBJECT_MAPPER: ObjectMapper = ObjectMapper()
    }

    init {
        val privateKeyWriter = StringWriter()
        val certificateWriter = StringWriter()

        // Closing the writers through use flushes their buffered PEM output into the
        // StringWriters, so the strings are read only after both blocks end.
        JcaPEMWriter(certificateWriter).use { certificatePemWriter ->
            JcaPEMWriter(privateKeyWriter).use { privateKeyPemWriter ->
                certificatePemWriter.writeObject(certificate)
                privateKeyPemWriter.writeObject(privateKey)
            }
        }

        certificateAsPem = certificateWriter.toString()
        privateKeyAsPem = privateKeyWriter.toString()
    }

    override fun toString(): String {
        return this.certificate.subjectX500Principal.name
    }

    /**
     * Produces an object with keys certificate and privateKey, each holding its PEM text as a
     * JSON-escaped string.
     */
    fun toJson(): String {
        return OBJECT_MAPPER.writeValueAsString(
            mapOf(
                Pair("certificate", this.certificateAsPem),
                Pair("privateKey", this.privateKeyAsPem)
            )
        )
    }
}
