package com.minetor.doctocrypt.operations.ldap.ssl

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory

class CustomSSLSocketFactory(private val sslSocketFactory: SSLSocketFactory) : SocketFactory() {
    companion object {

        private val threadLocalFactory = ThreadLocal<SSLSocketFactory>()

        // Called by JDK
        @JvmStatic
        @Suppress("unused")
        fun getDefault(): CustomSSLSocketFactory {
            val factory = threadLocalFactory.get() ?: throw IllegalStateException("No SSLSocketFactory registered for current thread")
            return CustomSSLSocketFactory(factory)
        }

        fun registerSocketFactory(sslSocketFactory: SSLSocketFactory) {
            threadLocalFactory.set(sslSocketFactory)
        }

        fun clearSocketFactory() {
            threadLocalFactory.remove()
        }
    }

    override fun createSocket(): Socket = sslSocketFactory.createSocket()
    
    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket = 
        sslSocketFactory.createSocket(host, port) ?: createSocket()
    
    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = 
        sslSocketFactory.createSocket(host, port, localHost, localPort) ?: createSocket()
    
    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket = 
        sslSocketFactory.createSocket(host, port) ?: createSocket()
    
    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = 
        sslSocketFactory.createSocket(address, port, localAddress, localPort) ?: createSocket()
}
