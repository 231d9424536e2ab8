package com.minetor.doctocrypt.operations.ldap.core

import javax.naming.directory.SearchControls

/**
 * Search configuration options for LDAP operations.
 */
data class SearchOptions(
    val filter: String? = null,
    val attributes: Array<String>? = null,
    val scope: String? = null,
    val sizeLimit: Int? = null,
    val timeLimit: Int? = null,
    val returnAttributeValues: Boolean? = null,
    val derefAliases: String? = null
) {
    companion object {
        /** Default base DN for LDAP operations */
        const val DEFAULT_BASE_DN = "dc=data,dc=vzd"
        
        /** Default search size limit */
        const val DEFAULT_SEARCH_SIZE = 20
        
        /** Default protocol for LDAP searches */
        const val DEFAULT_PROTOCOL = "ldap"
        
        /** Default LDAP port */
        const val DEFAULT_LDAP_PORT = 389
        
        /** Default LDAPS port */
        const val DEFAULT_LDAPS_PORT = 636
        
        /** Base DN of the gematik directory service */
        const val GEMATIK_BASE_DN = "ou=Verzeichnisdienst,dc=data,dc=gematik,dc=solutions"
        
        /**
         * Converts scope string to SearchControls constant.
         */
        fun scopeToInt(scope: String?): Int {
            // Matching ignores case, and null or unknown names fall back to subtree.
            return when (scope?.lowercase()) {
                "base" -> SearchControls.OBJECT_SCOPE
                "one" -> SearchControls.ONELEVEL_SCOPE  
                "sub", "subtree" -> SearchControls.SUBTREE_SCOPE
                else -> SearchControls.SUBTREE_SCOPE
            }
        }
        
        /**
         * Converts SearchControls scope constant to string.
         */
        fun scopeToString(scope: Int): String {
            // Unknown constants map to "sub". For the three known scopes, scopeToInt reverses
            // this, but "subtree" comes back as "sub".
            return when (scope) {
                SearchControls.OBJECT_SCOPE -> "base"
                SearchControls.ONELEVEL_SCOPE -> "one"
                SearchControls.SUBTREE_SCOPE -> "sub"
                else -> "sub"
            }
        }
        
        /**
         * Provides fallback values for optional parameters.
         */
        fun getEffectiveAttributes(attributes: Array<String>?): Array<String> {
            // "*" requests all user attributes. An empty array is not null, so it is passed
            // through and requests no attributes.
            return attributes ?: arrayOf("*")
        }
        
        fun getEffectiveFilter(filter: String?): String {
            // This filter matches every entry under the base DN.
            return filter ?: "(objectClass=*)"
        }
    }
}
