/*
 * Keeps one encrypted copy of the engine's exported state in app-private storage, sealed with an
 * AES-256-GCM key held in the Android Keystore under a fixed alias. save exports the state,
 * encrypts it, writes the temp file, syncs it and swaps it into place. loadDetailed parses the
 * header, decrypts and passes the plaintext to E2ee.restore, mapping each failure to a LoadResult.
 * Both go through key(), which creates the key on first use, so a save after wipe starts over with
 * a new key.
 */
package org.jalvator.app.business

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.jalvator.app.profile.AtomicReplace

/**
 * Persists the E2EE engine's state, encrypted at rest with an Android Keystore AES-GCM key.
 * Writes go through a temp file and an atomic replace; `wipe` removes the state and the key.
 *
 * File layout: version byte, IV length byte, IV, ciphertext.
 */
class E2eeStore(private val context: Context) {
    private val file = File(context.filesDir, "e2ee-state.bin")
    /**
     * Only save writes here; wipe also deletes it so an interrupted save leaves nothing behind.
     */
    private val temp = File(context.filesDir, "e2ee-state.bin.tmp")
    /**
     * Shared by key() and wipe(); once the entry is deleted, any state file left behind can no
     * longer be decrypted.
     */
    private val alias = "jalvator-e2ee-state"

    /** Whether a saved engine state exists on disk. */
    fun hasState(): Boolean = file.exists()

    /** Best-effort persist; true only when the exported state was written durably. */
    @Suppress("TooGenericExceptionCaught")
    fun save(handle: E2ee.Handle): Boolean {
        // A null export returns false before anything touches the disk.
        val state = handle.exportState() ?: return false
        val payload: ByteArray = try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the provider picks one, which is read back on the next line and
            // must be stored with the data.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(state)
            // With a 12-byte IV the array is version, 12, the IV at offsets 2 to 13, then the
            // ciphertext with its GCM tag from offset 14.
            ByteArray(2 + iv.size + ciphertext.size).apply {
                this[0] = FORMAT_VERSION
                this[1] = iv.size.toByte()
                iv.copyInto(this, destinationOffset = 2)
                ciphertext.copyInto(this, destinationOffset = 2 + iv.size)
            }
        } catch (e: Exception) {
            // Any crypto or Keystore failure returns false and leaves the previous state file as
            // it was.
            return false
        }
        return try {
            temp.outputStream().use { output ->
                output.write(payload)
                // Forces the bytes to storage before the replace, so the swapped-in file is
                // complete.
                output.fd.sync()
            }
            AtomicReplace.replace(temp, file)
        } catch (e: Exception) {
            false
        }
    }

    /** Returns the restored handle, or null for any result other than [LoadResult.Loaded]. */
    fun load(): E2ee.Handle? = (loadDetailed() as? LoadResult.Loaded)?.handle

    /** Loads the saved state, telling a missing state apart from corrupt, unsupported or unreadable ones. */
    @Suppress("TooGenericExceptionCaught", "ReturnCount")
    fun loadDetailed(): LoadResult {
        // A missing file is reported as NoState, not as corruption.
        if (!file.exists()) return LoadResult.NoState
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            return LoadResult.CorruptState
        }
        // Three bytes is the least that holds a version, an IV length and one IV byte.
        if (bytes.size < 3) return LoadResult.CorruptState
        if (bytes[0] != FORMAT_VERSION) return LoadResult.UnsupportedVersion
        // Masking reads the length as unsigned, giving 0 to 255 instead of a negative value.
        val ivLength = bytes[1].toInt() and 0xff
        // A 14-byte file with IV length 12 passes here with an empty ciphertext; doFinal then
        // throws and the result is CorruptState.
        if (ivLength <= 0 || bytes.size < 2 + ivLength) return LoadResult.CorruptState
        val iv = bytes.copyOfRange(2, 2 + ivLength)
        val ciphertext = bytes.copyOfRange(2 + ivLength, bytes.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        return try {
            // The 128-bit tag length must match the tag written by save; a wrong key or altered
            // bytes make doFinal throw, which ends in CorruptState.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val state = cipher.doFinal(ciphertext)
            E2ee.restore(state)?.let { LoadResult.Loaded(it) } ?: LoadResult.CorruptState
        } catch (e: KeyStoreException) {
            LoadResult.KeystoreUnavailable
        } catch (e: UnrecoverableKeyException) {
            LoadResult.KeystoreUnavailable
        } catch (e: Exception) {
            LoadResult.CorruptState
        }
    }

    /** Deletes both the state file/temp and the Keystore key, fail-fast if anything remains. */
    fun wipe() {
        listOf(file, temp).forEach { target ->
            check(!target.exists() || target.delete()) { "Local file could not be removed" }
        }
        // An AndroidKeyStore instance must be loaded with null before its entries can be queried.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (store.containsAlias(alias)) store.deleteEntry(alias)
        check(!store.containsAlias(alias)) { "Keystore entry could not be removed" }
    }

    /**
     * Returns the stored key or generates one; generateKey stores it in the Keystore under alias,
     * so later calls find it.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    /** Outcome of loading the persisted state. */
    sealed interface LoadResult {
        data class Loaded(val handle: E2ee.Handle) : LoadResult
        data object NoState : LoadResult
        data object CorruptState : LoadResult
        data object UnsupportedVersion : LoadResult
        data object KeystoreUnavailable : LoadResult
    }

    /**
     * load rejects any file whose first byte differs from FORMAT_VERSION.
     */
    private companion object {
        const val FORMAT_VERSION: Byte = 1
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
