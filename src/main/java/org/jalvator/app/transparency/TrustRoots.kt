/*
 * Decides whether a transparency log's Ed25519 key is trusted for a service origin, keeping
 * per-origin trusted and revoked fingerprint sets in private SharedPreferences. origin reduces
 * URLs to scheme, lowercase host and explicit port. fingerprint reduces keys to lowercase SHA-256
 * hex, the same form normalize accepts, so stored and computed values compare as plain strings.
 * authorized checks revocation first, then the built-in root, then imported roots. importVerified
 * and revoke move one fingerprint between the two sets for an origin in a single commit.
 */
package org.jalvator.app.transparency

import android.content.Context
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.jalvator.app.BuildConfig

/** Durable local trust roots, authorized independently per transparency service. */
object TrustRoots {
    const val PROD_FINGERPRINT = "6c691a85a699f81960cb48adf4504a71abd3b25bc092e378ca3e736fb9c04537"
    const val DEV_FINGERPRINT = "88dfdfcec2f697f0a468b6bc481d15a7e40d8c73cc3718a111a08d6c2d9764fd"

    /**
     * Per-origin bundled fingerprints. As written this map is empty, so the pinned fingerprint
     * serves as the built-in root for every origin.
     */
    private val embedded: Map<String, Set<String>> = emptyMap()

    private fun pinnedFingerprint(): String {
        return if (BuildConfig.DEBUG) DEV_FINGERPRINT else PROD_FINGERPRINT
    }

    fun origin(url: String): String {
        val uri = URI(url.trim())
        val scheme = requireNotNull(uri.scheme).lowercase(Locale.ROOT)
        require(scheme == "https" || scheme == "http")
        require(
            uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
        )
        val host = requireNotNull(uri.host).lowercase(Locale.ROOT)
        val port = if (uri.port == -1) if (scheme == "https") 443 else 80 else uri.port
        require(port in 1..65535)
        return "$scheme://$host:$port"
    }

    fun fingerprint(key: ByteArray): String {
        require(key.size == 32)
        // Produces 64 lowercase hex characters, matching normalize's output.
        return TransparencyVerifier.hex(MessageDigest.getInstance("SHA-256").digest(key))
    }

    fun normalize(value: String): String {
        val fingerprint = value.trim().lowercase(Locale.ROOT)
        require(fingerprint.matches(Regex("[0-9a-f]{64}"))) {
            "Expected 64 hexadecimal characters"
        }
        return fingerprint
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("key_transparency", Context.MODE_PRIVATE)

    fun authorized(context: Context, url: String, key: ByteArray): Boolean {
        // A wrong key length returns false, but a malformed URL still throws from origin.
        if (key.size != 32) return false
        val origin = origin(url)
        val fingerprint = fingerprint(key)
        val local = prefs(context)
        val bundled = embedded[origin].orEmpty()
        // A pinned value that fails normalize becomes null and so matches no fingerprint.
        val buildRoot = runCatching { normalize(pinnedFingerprint()) }.getOrNull()
        // The selected server must itself be an authorized transparency log.
        val builtIn = fingerprint in bundled || (bundled.isEmpty() && fingerprint == buildRoot)
        val revoked = local.getStringSet("revoked:$origin", emptySet()).orEmpty()
        return when {
            // Revocation overrides built-in trust for that service origin.
            fingerprint in revoked -> false
            builtIn -> true
            // Unknown origins require out-of-band import and local persistence.
            else -> local.getStringSet("roots:$origin", emptySet()).orEmpty()
                .contains(fingerprint)
        }
    }

    /**
     * Locking the object serializes this read-modify-write with revoke, so concurrent calls within
     * the process cannot lose each other's set updates.
     */
    @Synchronized
    fun importVerified(context: Context, url: String, value: String) {
        val origin = origin(url)
        val fingerprint = normalize(value)
        val local = prefs(context)
        // Adding to roots and removing from revoked share one commit, so the two sets change
        // together, and check throws if the write fails. New sets are built with plus and minus
        // rather than mutating the sets SharedPreferences returns.
        check(
            local.edit()
                .putStringSet(
                    "roots:$origin",
                    local.getStringSet("roots:$origin", emptySet()).orEmpty() + fingerprint
                )
                .putStringSet(
                    "revoked:$origin",
                    local.getStringSet("revoked:$origin", emptySet()).orEmpty() - fingerprint
                )
                .commit()
        )
    }

    @Synchronized
    fun revoke(context: Context, url: String, value: String) {
        val origin = origin(url)
        val fingerprint = normalize(value)
        val local = prefs(context)
        // Mirror of importVerified: the fingerprint leaves roots and joins revoked. Because
        // authorized checks revoked first, this also overrides the built-in root for this origin.
        check(
            local.edit()
                .putStringSet(
                    "roots:$origin",
                    local.getStringSet("roots:$origin", emptySet()).orEmpty() - fingerprint
                )
                .putStringSet(
                    "revoked:$origin",
                    local.getStringSet("revoked:$origin", emptySet()).orEmpty() + fingerprint
                )
                .commit()
        )
    }
}
