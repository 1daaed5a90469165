/*
 * Implements the driver on Android: the remote step forwards to ServerClient, and the local wipe
 * empties each on-device store in a fixed order that ends with the deletion marker.
 */
package org.jalvator.app.profile

import android.content.Context
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.jalvator.app.business.E2eeStore
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.net.ServerClient

internal class AndroidAccountDeletionDriver(context: Context) : AccountDeletionDriver {
    /**
     * The application context outlives any Activity that is passed in.
     */
    private val appContext = context.applicationContext

    override fun requestRemote(baseUrl: String, mnemonic: String) {
        ServerClient.requestAccountDeletion(baseUrl, mnemonic)
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun wipeLocal() {
        ProfileStore(appContext).wipe()
        E2eeStore(appContext).wipe()
        OnboardingStore(appContext).clear()
        // These two files are emptied with commit(), so a failed write makes check throw an
        // IllegalStateException before the identity is deleted.
        listOf("discover_seen", "key_transparency").forEach { name ->
            check(appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .clear()
                .commit()) { "Account history could not be removed" }
        }
        IdentityStore(appContext).delete()
        // Cleared last, so if an earlier step throws, the stored status keeps its value.
        DeletionStateStore(appContext).clear()
    }
}
