package com.minetor.doctocrypt.operations.ldap.core

/**
 * Represents an entry in the address book.
 */
data class AddressBookEntry(
    val dn: String,
    val mails: List<String>,
    val attributes: Map<String, Any>
)
