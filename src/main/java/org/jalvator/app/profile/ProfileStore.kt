/*
 * Persists one Profile as AES-GCM-encrypted JSON in app-private storage, using a key held in the
 * Android Keystore. save encodes the profile, encrypts it with an IV chosen by the cipher, writes
 * [version][iv length][iv][ciphertext] to a temp file, syncs it, then hands it to AtomicReplace.
 * loadDetailed reverses this from the primary file or its backup and reports whether the data was
 * missing, the key unavailable or the bytes corrupt, while load reduces that to a Profile or null.
 * Saves are serialized by one lock shared across instances, and wipe throws unless every file and
 * the key are gone.
 */
package org.jalvator.app.profile

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

// On-device profile persistence. The whole profile — text fields and photo
// references (blob id, key, nonce) — is JSON-encoded and encrypted with an
// AES-GCM Android Keystore key. No password required.
// File layout: [version byte][iv length][iv][ciphertext].
class ProfileStore(context: Context) {

    private val file = File(context.filesDir, "profile.bin")
    /**
     * Staging file for save; wipe deletes it too.
     */
    private val temp = File(context.filesDir, "profile.bin.tmp")
    /**
     * Shared by key(), existingKey() and wipe().
     */
    private val alias = "jalvator-profile"

    // distinguish "no profile yet" (fresh install) from "profile exists but can't
    // be loaded" (Keystore wiped) — the latter must recover, not overwrite
    sealed interface LoadResult {
        data class Loaded(val profile: Profile) : LoadResult
        data object Missing : LoadResult
        /**
         * Means the Keystore entry is absent or unreadable, kept apart from damaged bytes.
         */
        data object KeyUnavailable : LoadResult
        /**
         * Covers unreadable files, a wrong version byte, bad lengths, a failed GCM tag check and
         * malformed JSON.
         */
        data object Corrupt : LoadResult
    }

    /**
     * Missing, KeyUnavailable and Corrupt all become null here.
     */
    fun load(): Profile? = (loadDetailed() as? LoadResult.Loaded)?.profile

    fun loadDetailed(): LoadResult {
        // the backup left by an interrupted replace is read only if the primary
        // file is missing
        val source = when {
            file.exists() -> file
            else -> AtomicReplace.backup(file)
        }
        if (!source.exists()) return LoadResult.Missing
        val bytes = try { source.readBytes() } catch (e: Exception) { return LoadResult.Corrupt }
        // Three bytes is the least that can hold the version, the IV length and one IV byte.
        if (bytes.size < 3 || bytes[0] != VERSION) return LoadResult.Corrupt
        // Masking reads the length as unsigned 0..255, so byte -1 becomes 255.
        val ivLen = bytes[1].toInt() and 0xFF
        // A 12-byte IV needs at least 14 bytes; an empty ciphertext passes here and fails later in
        // doFinal.
        if (ivLen <= 0 || bytes.size < 2 + ivLen) return LoadResult.Corrupt
        val iv = bytes.copyOfRange(2, 2 + ivLen)
        val ct = bytes.copyOfRange(2 + ivLen, bytes.size)
        // existingKey never generates a key, so a wiped Keystore yields KeyUnavailable instead of
        // a new key that could not decrypt this file.
        val secretKey = existingKey() ?: return LoadResult.KeyUnavailable
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The 128-bit tag is checked in doFinal; a mismatch throws a GeneralSecurityException
            // and maps to Corrupt.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            LoadResult.Loaded(decode(cipher.doFinal(ct)))
        } catch (e: KeyStoreException) { LoadResult.KeyUnavailable }
        catch (e: UnrecoverableKeyException) { LoadResult.KeyUnavailable }
        catch (e: GeneralSecurityException) { LoadResult.Corrupt }   // bad tag / corrupt
        catch (e: Exception) { LoadResult.Corrupt }
    }

    /**
     * saveLock lives in the companion, so saves from every instance, which share one temp file,
     * run one at a time. The result is AtomicReplace.replace's, or false on any exception.
     */
    fun save(profile: Profile): Boolean = synchronized(saveLock) {
        // enforce the photo cap at the persistence boundary too, so no caller can
        // store more than 9
        try {
            // Only the first MAX_PHOTOS photos are kept.
            val capped = profile.copy(photos = profile.photos.take(MAX_PHOTOS))
            val plaintext = encode(capped)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // key() creates the Keystore key on first save; no IV is passed, so the cipher picks
            // one, read on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val iv = cipher.iv
            val ct = cipher.doFinal(plaintext)
            val out = ByteArray(2 + iv.size + ct.size)
            out[0] = VERSION
            // loadDetailed reads this byte back unsigned, so IV sizes up to 255 round-trip.
            out[1] = iv.size.toByte()
            iv.copyInto(out, 2)
            ct.copyInto(out, 2 + iv.size)
            FileOutputStream(temp).use {
                it.write(out)
                // Forces the bytes to storage before the replace.
                it.fd.sync()
            }
            AtomicReplace.replace(temp, file)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Files are deleted before the key, and any failure throws IllegalStateException.
     */
    fun wipe() {
        // fail closed: every local file and the Keystore key must be gone
        listOf(file, temp, AtomicReplace.backup(file)).forEach { f ->
            if (f.exists() && !f.delete()) throw IllegalStateException("Local file could not be removed")
        }
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        // Rechecks the alias so a silent failed delete still throws.
        if (ks.containsAlias(alias)) throw IllegalStateException("Keystore entry could not be removed")
    }

    // --- JSON encoding (fields + photo references) ---

    private fun encode(p: Profile): ByteArray {
        // This JSON "version" is separate from the file VERSION byte and decode does not read it.
        val o = JSONObject()
            .put("version", 1)
        o.put("displayName", p.displayName)
        // age is omitted when absent
        p.age?.let { o.put("age", it) } ?: o.remove("age")
        o.put("genders", Gender.toWireArray(p.genders))
            .put("text", p.text)
            .put("adult", p.adultConfirmed)
            .put("art9", p.art9Confirmed)
        o.put("matchingMoods", MatchingMood.toWireArray(p.matchingMoods))
        val photos = JSONArray()
        // Each PhotoRef's three byte arrays are stored as standard Base64 strings.
        p.photos.forEach { r ->
            photos.put(JSONObject()
                .put("blob", Base64.getEncoder().encodeToString(r.blobId))
                .put("key", Base64.getEncoder().encodeToString(r.key))
                .put("nonce", Base64.getEncoder().encodeToString(r.nonce)))
        }
        o.put("photos", photos)
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    private fun decode(bytes: ByteArray): Profile {
        val o = JSONObject(String(bytes, Charsets.UTF_8))
        val photos = mutableListOf<PhotoRef>()
        // A missing photos array yields no photos, but a photo lacking blob, key or nonce throws
        // and load reports Corrupt.
        val arr = o.optJSONArray("photos") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val po = arr.getJSONObject(i)
            photos += PhotoRef(
                Base64.getDecoder().decode(po.getString("blob")),
                Base64.getDecoder().decode(po.getString("key")),
                Base64.getDecoder().decode(po.getString("nonce")),
            )
        }
        // the array key existing, even empty, is authoritative; otherwise the
        // older scalar "matchingMood" is consulted
        val matchingMoods = MatchingMood.readSelection(
            o.optJSONArray("matchingMoods"), o.has("matchingMoods"), o.optString("matchingMood", ""),
        )
        return Profile(
            displayName = o.optString("displayName", ""),
            // a decoded age is only trusted if it is plausible; otherwise absent
            age = if (o.has("age")) o.optInt("age").takeIf { it in 18..99 } else null,
            genders = Gender.parseWireList(o.optJSONArray("genders")),
            text = o.optString("text", ""),
            adultConfirmed = o.optBoolean("adult", false),
            art9Confirmed = o.optBoolean("art9", false),
            photos = photos.take(MAX_PHOTOS),
            matchingMoods = matchingMoods,
        )
    }

    /**
     * Returns the existing entry or generates a 256-bit AES-GCM key with no padding under alias.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    // like key() but NEVER creates one, so a missing key is reported instead of
    // being silently replaced by a fresh one
    private fun existingKey(): SecretKey? = try {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
    } catch (e: Exception) {
        // Any failure opening the Keystore or reading the entry is reported as no key.
        null
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val VERSION: Byte = 1
        private val saveLock = Any()
        // hard cap on profile photos
        const val MAX_PHOTOS = 9
    }
}
