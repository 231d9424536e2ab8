/*
 * Subtype of the sealed HttpClientException for certificate failures, optionally wrapping a cause.
 */
package com.minetor.doctocrypt.operations.fetch

class CertificateException(message: String, cause: Throwable? = null) : HttpClientException(message, cause)
