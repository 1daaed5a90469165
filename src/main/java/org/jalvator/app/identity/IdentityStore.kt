/*
 * Keeps one device identity as 32 random bytes, encrypted with an AES-256-GCM key under a fixed
 * Android Keystore alias, and turns them into a mnemonic through Bip39 when asked. The IV and
 * ciphertext sit Base64-encoded in private SharedPreferences. An identity exists only when the IV,
 * the ciphertext and the key are all present. create stores a new identity or returns the current
 * one, currentMnemonic decrypts it, and delete removes the stored data and then the key.
 */
package org.jalvator.app.identity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class IdentityStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Created on first use; load(null) must run before the Android Keystore can be queried.
     */
    private val keyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }
    /**
     * Read eagerly, so construction fails if the asset cannot be opened; the list is also
     * installed into Bip39.
     */
    private val words = appContext.assets.open(Bip39.WORDLIST_ASSET).let { input ->
        Bip39.loadWords(input).also(Bip39::installWords)
    }

    fun hasIdentity(): Boolean =
        prefs.contains(KEY_IV) &&
            prefs.contains(KEY_CIPHERTEXT) &&
            keyStore.containsAlias(KEY_ALIAS)

    fun create(): String {
        // Repeated calls return the same mnemonic instead of replacing the identity.
        if (hasIdentity()) return currentMnemonic()
        // Clears partial leftovers, such as stored ciphertext whose key is gone, so ensureKey
        // generates a fresh key.
        delete()
        val entropy = ByteArray(Bip39.ENTROPY_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES_GCM)
        // No IV is passed: the key requires randomized encryption, so the cipher picks a fresh
        // 12-byte IV, read back next.
        cipher.init(Cipher.ENCRYPT_MODE, ensureKey())
        val iv = cipher.iv
        require(iv.size == GCM_IV_BYTES) { "unexpected AES-GCM IV length" }
        val ciphertext = cipher.doFinal(entropy)
        // Uses commit, not apply, so a failed write is reported before the mnemonic is returned.
        val saved = prefs.edit()
            .putString(KEY_IV, Base64.getEncoder().encodeToString(iv))
            .putString(KEY_CIPHERTEXT, Base64.getEncoder().encodeToString(ciphertext))
            .commit()
        check(saved) { "Identity could not be saved" }
        return Bip39.mnemonicFromEntropy(entropy, words)
    }

    fun currentMnemonic(): String {
        val ivText = prefs.getString(KEY_IV, null) ?: error("No identity on this device")
        val ciphertextText =
            prefs.getString(KEY_CIPHERTEXT, null) ?: error("No identity on this device")
        val key = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: error("Keystore key is missing")
        val iv = Base64.getDecoder().decode(ivText)
        require(iv.size == GCM_IV_BYTES) { "invalid AES-GCM IV length" }
        val cipher = Cipher.getInstance(AES_GCM)
        // The 128-bit tag is checked, so an altered IV or ciphertext, or a different key, makes
        // doFinal throw instead of returning wrong bytes.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        val entropy = cipher.doFinal(Base64.getDecoder().decode(ciphertextText))
        return Bip39.mnemonicFromEntropy(entropy, words)
    }

    fun delete() {
        // Preferences are cleared first, so once this succeeds hasIdentity is false even if key
        // removal then fails.
        val removed = prefs.edit().remove(KEY_IV).remove(KEY_CIPHERTEXT).commit()
        check(removed) { "Identity data could not be removed" }
        try {
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        } catch (exception: KeyStoreException) {
            throw IllegalStateException("Keystore key could not be removed", exception)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
    )
    private fun ensureKey(): SecretKey {
        // Reuses a usable key; an alias holding anything else is deleted and replaced by a new
        // AES-256 GCM key that rejects caller-chosen IVs.
        val existing = keyStore.getKey(KEY_ALIAS, null)
        if (existing is SecretKey) return existing
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    private companion object {
        const val PREFS_NAME = "identity"
        const val KEY_ALIAS = "jalvator_identity_key"
        const val KEY_IV = "entropy_iv"
        const val KEY_CIPHERTEXT = "entropy_ciphertext"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val AES_GCM = "AES/GCM/NoPadding"
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
