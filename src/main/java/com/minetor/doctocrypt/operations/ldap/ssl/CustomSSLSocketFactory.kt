/*
 * Supplies JNDI with TLS sockets chosen per thread. A caller stores an SSLSocketFactory and a
 * name-check flag with registerSocketFactory, the JDK then calls the static getDefault on that
 * same thread to build an instance, and clearSocketFactory drops both values afterwards. Every
 * createSocket overload delegates to the stored factory and passes the result through checked, so
 * the name check applies whichever overload the JDK picks.
 */
package com.minetor.doctocrypt.operations.ldap.ssl

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The socket factory that JNDI asks for by class name. With [checkHostName] each TLS handshake also
 * checks that the server certificate names the host, as LDAPS defines it.
 */
class CustomSSLSocketFactory(
    private val sslSocketFactory: SSLSocketFactory,
    private val checkHostName: Boolean = false
) : SocketFactory() {
    companion object {

        /**
         * Per-thread state, so connections on different threads can use different factories; a
         * value set on one thread is invisible to getDefault on another.
         */
        private val threadLocalFactory = ThreadLocal<SSLSocketFactory>()
        private val threadLocalCheckHostName = ThreadLocal<Boolean>()

        // Called by JDK
        @JvmStatic
        @Suppress("unused")
        fun getDefault(): CustomSSLSocketFactory {
            // Throws when registerSocketFactory was not called on this thread or
            // clearSocketFactory already ran; an unset flag counts as false.
            val factory = threadLocalFactory.get() ?: throw IllegalStateException("No SSLSocketFactory registered for current thread")
            return CustomSSLSocketFactory(factory, threadLocalCheckHostName.get() == true)
        }

        fun registerSocketFactory(sslSocketFactory: SSLSocketFactory, checkHostName: Boolean = false) {
            threadLocalFactory.set(sslSocketFactory)
            threadLocalCheckHostName.set(checkHostName)
        }

        fun clearSocketFactory() {
            threadLocalFactory.remove()
            threadLocalCheckHostName.remove()
        }
    }

    /** Has the TLS handshake check the server certificate's name, when [checkHostName] asks for it. */
    private fun checked(socket: Socket): Socket = socket.also {
        if (checkHostName && it is SSLSocket) {
            // The parameters are written back through the setter so the handshake uses them.
            it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "LDAPS" }
        }
    }

    override fun createSocket(): Socket = checked(sslSocketFactory.createSocket())
    
    /**
     * If the wrapped factory returns null, an unconnected socket from the no-argument overload is
     * used instead; the same holds for the three overloads below.
     */
    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket = 
        checked(sslSocketFactory.createSocket(host, port) ?: createSocket())
    
    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = 
        checked(sslSocketFactory.createSocket(host, port, localHost, localPort) ?: createSocket())
    
    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket = 
        checked(sslSocketFactory.createSocket(host, port) ?: createSocket())
    
    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = 
        checked(sslSocketFactory.createSocket(address, port, localAddress, localPort) ?: createSocket())
}
