package com.minetor.doctocrypt.operations.ldap.core

import com.minetor.doctocrypt.operations.ldap.ssl.CustomSSLSocketFactory
import com.minetor.doctocrypt.operations.ldap.ssl.EccConfiguration
import com.minetor.doctocrypt.operations.ldap.ssl.EccSslContextFactory
import com.minetor.doctocrypt.operations.ldap.validation.EccSupportValidator
import java.util.Hashtable
import javax.naming.Context
import javax.naming.directory.SearchControls
import javax.naming.directory.SearchResult
import javax.naming.ldap.InitialLdapContext

/**
 * Core LDAP search functionality for ECC operations.
 */
class LdapSearcher {
    
    /**
     * Created once when the class loads and shared by every search, so all calls use the same ECC
     * configuration.
     */
    companion object {
        private val eccConfiguration = EccConfiguration.getInstance()
        private val sslContextFactory = EccSslContextFactory(eccConfiguration)
        private val supportValidator = EccSupportValidator(eccConfiguration)
        
        /**
         * Validates ECC support.
         */
        @JvmStatic
        fun validateEccSupport(): Map<String, Any> {
            return supportValidator.validateEccSupport()
        }
        
        /**
         * Performs an LDAP search using ECC-only configuration.
         *
         * @param host LDAP server host
         * @param port LDAP server port
         * @param keystore Keystore used for the connection
         * @param keystorePassword Password for the keystore
         * @param searchOptions Search configuration options
         * @param baseDn Base DN for the search (default: dc=data,dc=vzd)
         * @param verifyServerIdentity Whether to verify the server identity
         * @param expectedFingerprint Expected server certificate fingerprint (if verification enabled)
         * @param saslExternal Whether to use SASL EXTERNAL authentication
         * @return List of AddressBookEntry objects
         */
        @JvmStatic
        fun searchLdap(
            host: String,
            port: Int,
            keystore: String,
            keystorePassword: String,
            searchOptions: SearchOptions,
            baseDn: String = SearchOptions.DEFAULT_BASE_DN,
            verifyServerIdentity: Boolean = false,
            expectedFingerprint: String? = null,
            saslExternal: Boolean = false
        ): List<AddressBookEntry> {
            
            // Create SSL context with ECC configuration
            val sslContext = sslContextFactory.createSSLContext(
                keystore,
                keystorePassword,
                verifyServerIdentity,
                expectedFingerprint
            )
            
            // Disable JNDI's endpoint identification: it is read once for the whole process. The
            // socket factory checks the host name instead, for each search whose server
            // certificate is verified against the trust store (a pinned fingerprint has no name).
            System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true")
            
            // Register custom SSL socket factory
            CustomSSLSocketFactory.registerSocketFactory(
                sslContext.socketFactory,
                checkHostName = verifyServerIdentity && expectedFingerprint == null
            )
            
            // Prepare LDAP connection environment
            val env = createLdapEnvironment(host, port, saslExternal)
            // JNDI names "search" and "find" as "searching" and "finding"
            searchOptions.derefAliases?.let {
                // Other values, such as "always" or "never", are passed through unchanged.
                env["java.naming.ldap.derefAliases"] = mapOf("search" to "searching", "find" to "finding")[it] ?: it
            }
            
            // The socket factory is cleared whether the search returns or throws, so the next
            // search never finds this one's factory registered.
            return try {
                performLdapSearch(env, searchOptions, baseDn)
            } catch (e: Exception) {
                // Any failure, including connect and TLS errors, surfaces as a RuntimeException
                // with the original kept as its cause.
                throw RuntimeException("LDAP search failed: ${e.message}", e)
            } finally {
                // Always clean up
                CustomSSLSocketFactory.clearSocketFactory()
            }
        }
        
        /**
         * Creates the LDAP environment for JNDI connection.
         */
        private fun createLdapEnvironment(host: String, port: Int, saslExternal: Boolean): Hashtable<String, Any> {
            val env = Hashtable<String, Any>()
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory")
            env.put(Context.PROVIDER_URL, "ldaps://$host:$port")
            env.put(Context.SECURITY_PROTOCOL, "ssl")
            // JNDI instantiates this class by name rather than taking an instance, so the SSL
            // factory must be registered beforehand.
            env.put("java.naming.ldap.factory.socket", CustomSSLSocketFactory::class.java.name)
            // "none" binds anonymously. With SASL EXTERNAL, the identity comes from the TLS client
            // certificate in the keystore.
            env.put(Context.SECURITY_AUTHENTICATION, if (saslExternal) "EXTERNAL" else "none")
            return env
        }
        
        /**
         * Performs the actual LDAP search operation.
         */
        private fun performLdapSearch(
            env: Hashtable<String, Any>,
            searchOptions: SearchOptions,
            baseDn: String
        ): List<AddressBookEntry> {
            
            // The connection opens here, after the socket factory has been registered.
            val ctx = InitialLdapContext(env, null)
            
            // Build search controls
            val searchControls = SearchControls().apply {
                // A null or unrecognised scope searches the whole subtree.
                searchScope = SearchOptions.scopeToInt(searchOptions.scope)
                
                // Return specified attributes or all
                returningAttributes = SearchOptions.getEffectiveAttributes(searchOptions.attributes)
                
                // Set time limit if specified
                searchOptions.timeLimit?.let { this.timeLimit = it }
                
                // Set whether to return attribute values
                searchOptions.returnAttributeValues?.let { this.returningObjFlag = it }
            }
            
            val searchFilter = SearchOptions.getEffectiveFilter(searchOptions.filter)
            val results = ctx.search(baseDn, searchFilter, searchControls)
            
            val addressBook = mutableListOf<AddressBookEntry>()
            
            // Process results
            while (results.hasMore()) {
                val result = results.next()
                val entry = processLdapResult(result)
                addressBook.add(entry)
            }
            
            ctx.close()
            
            // Apply size limit if specified
            val resultSize = if (searchOptions.sizeLimit != null && addressBook.size > searchOptions.sizeLimit) {
                searchOptions.sizeLimit
            } else {
                addressBook.size
            }
            
            return addressBook.slice(0 until resultSize)
        }
        
        /**
         * Processes a single LDAP search result into an AddressBookEntry.
         */
        private fun processLdapResult(result: SearchResult): AddressBookEntry {
            val attributes = result.attributes
            val attributeMap = mutableMapOf<String, Any>()
            val mails = mutableListOf<String>()
            
            val attrEnum = attributes.all
            while (attrEnum.hasMore()) {
                val attr = attrEnum.next()
                val attrValues = mutableListOf<Any>()
                
                for (i in 0 until attr.size()) {
                    val value = attr.get(i)
                    attrValues.add(value)
                    
                    // Special handling for mail attributes
                    if (attr.id.equals("mail", ignoreCase = true)) {
                        mails.add(value.toString())
                    }
                }
                
                // Store as single value if only one, otherwise as list
                attributeMap[attr.id] = if (attrValues.size == 1) attrValues[0] else attrValues
            }
            
            return AddressBookEntry(
                dn = result.nameInNamespace,
                mails = mails,
                attributes = attributeMap
            )
        }
    }
}
