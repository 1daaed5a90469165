/*
 * Splits account deletion into a server request, keyed by base URL and mnemonic, and a local wipe
 * that may throw I/O or keystore errors.
 */
package org.jalvator.app.profile

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

internal interface AccountDeletionDriver {
    fun requestRemote(baseUrl: String, mnemonic: String)

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun wipeLocal()
}
