/*
 * Moves a user's profile, match-side content and messages between this device and a server, with
 * every key derived from the user's mnemonic. Publishing seals the profile under a profile key and
 * the match-side copy under a match key, then wraps the match key for each current match. discover
 * and unlockMatch run the reverse path: fetch a wrapped key, unwrap it with the mnemonic's X25519
 * scalar, open the stored ciphertext and compare its SHA-256 with the stored hash before parsing
 * the JSON. send, sendWithRetry and receive each call ensureSession first, which checks a peer's
 * bundle with the key-transparency guard before handing it to the E2ee handle. The only state kept
 * between calls is the optional transparency guard.
 */
package org.jalvator.app.city

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.jalvator.app.business.CryptoTools
import org.jalvator.app.business.E2ee
import org.jalvator.app.business.Media
import org.jalvator.app.business.Native
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.Gender
import org.jalvator.app.profile.MatchingMood
import org.jalvator.app.profile.Profile
import org.jalvator.app.profile.ProfilePayloads
import org.jalvator.app.profile.ProfileRules
import org.jalvator.app.transparency.KeyTransparency
import org.json.JSONArray
import org.json.JSONObject

/**
 * city-mode networking: profile publish/fetch with a local key, and the discover
 * flow — location, matching, mutual key reveal, decrypt candidate profiles.
 */
class CityRepository(
    /**
     * Performs key-transparency checks before session establishment.
     * When null, no session is established.
     */
    private val transparency: KeyTransparency? = null
) {

    /* ---- my profile ---- */

    fun profileKey(mnemonic: String): ByteArray = Native.deriveProfileKey(Bip39.entropyFromMnemonic(mnemonic))

    /** `K_match`: the key that encrypts the match-side profile. */
    fun matchKey(mnemonic: String): ByteArray = Native.deriveMatchKey(Bip39.entropyFromMnemonic(mnemonic))

    /**
     * Publishes `profile` to my server with the base attributes, then the
     * match-side copy.
     */
    fun publish(baseUrl: String, mnemonic: String, profile: Profile): Boolean {
        // Art. 9 consent has to be recorded before any upload.
        if (!ServerClient.recordArt9Consent(baseUrl, mnemonic, ProfileRules.ART9_VERSION)) return false
        // The hash is taken over the plaintext, so a reader can check it after opening. A null
        // from seal aborts before any profile upload.
        val payload = ProfilePayloads.preMatch(profile)
        val plaintextHash = CryptoTools.sha256(payload)
        val sealed = CryptoTools.seal(profileKey(mnemonic), payload) ?: return false
        // Completeness is computed once here and passed on, so both uploaded copies carry the same
        // filled/total counts.
        val (filled, total) = ProfileRules.completeness(profile)
        ServerClient.putProfile(baseUrl, mnemonic, sealed, plaintextHash, filled, total)
        // The Boolean returned comes only from the match-side step and the consent call.
        return publishMatchSide(baseUrl, mnemonic, profile, filled, total)
    }

    /**
     * Seals + uploads the match-side copy, then distributes `K_match` to every
     * current match as a wrapped reveal.
     */
    fun publishMatchSide(
        baseUrl: String,
        mnemonic: String,
        profile: Profile,
        filled: Int? = null,
        total: Int? = null,
    ): Boolean {
        val payload = ProfilePayloads.match(profile)
        val kMatch = matchKey(mnemonic)
        val sealed = CryptoTools.seal(kMatch, payload) ?: return false
        // These defaults are used only when the caller passes null; publish always supplies its
        // own counts.
        val (defaultFilled, defaultTotal) = ProfileRules.completeness(profile)
        ServerClient.putMatchProfile(
            baseUrl, mnemonic, sealed, CryptoTools.sha256(payload),
            filled ?: defaultFilled, total ?: defaultTotal,
        )
        // Each match gets kMatch wrapped to their X25519 identity key. If a peer has no key or
        // wrapping fails, the method returns false at once, so peers earlier in the list keep
        // their reveal and later ones get none.
        for (peer in ServerClient.matches(baseUrl, mnemonic)) {
            val peerKey = ServerClient.identityX25519(baseUrl, peer) ?: return false
            val wrap = CryptoTools.wrapKey(kMatch, peerKey) ?: return false
            ServerClient.putMatchReveal(baseUrl, mnemonic, peer, wrap)
        }
        return true
    }

    // ---- released match-side content ----

    data class MatchContent(val photos: List<Bitmap>)

    /**
     * Unlocks a mutual match's photos: fetch this peer's released `K_match`
     * reveal, unwrap it, and decrypt the peer's match-side profile with it.
     * Returns null when any of these steps fails.
     */
    fun unlockMatch(baseUrl: String, mnemonic: String, peer: String): MatchContent? {
        val wrap = ServerClient.getMatchReveal(baseUrl, mnemonic, peer) ?: return null
        /**
         * Unwrapping with my own scalar yields the peer's match key, not mine.
         */
        val peerKey = CryptoTools.unwrapKey(wrap, IdentityDerivation.x25519Scalar(mnemonic)) ?: return null
        val stored = ServerClient.getMatchProfile(baseUrl, mnemonic, peer) ?: return null
        /**
         * The stored pair holds the ciphertext first and the plaintext hash second.
         */
        val plain = CryptoTools.open(stored.first, peerKey) ?: return null
        if (!java.util.Arrays.equals(CryptoTools.sha256(plain), stored.second)) return null  // plaintext-hash gate
        /**
         * A payload without a photos array gives an empty photo list rather than null.
         */
        val photos = JSONObject(plain.toString(Charsets.UTF_8)).optJSONArray("photos") ?: JSONArray()
        return MatchContent(photos = decodePhotos(baseUrl, mnemonic, photos))
    }

    /** Decrypts the peer's encrypted-media refs into bitmaps (bounded, best-effort). */
    private fun decodePhotos(baseUrl: String, mnemonic: String, photos: JSONArray): List<Bitmap> {
        val out = mutableListOf<Bitmap>()
        // At most 9 photos are decoded, however many the payload lists.
        for (i in 0 until minOf(photos.length(), ProfileRules.MAX_PHOTOS)) {
            val r = photos.optJSONObject(i) ?: continue
            // Any exception for one photo skips only that photo; the rest are still tried.
            runCatching {
                val blobId = CryptoTools.unhex(r.getString("blob"))
                val keyBytes = CryptoTools.unhex(r.getString("key"))
                val nonce = CryptoTools.unhex(r.getString("nonce"))
                val blob = ServerClient.downloadMedia(baseUrl, mnemonic, blobId)
                val env = Media.Envelope(keyBytes, nonce, blobId, blob)
                val raw = Media.decrypt(env) ?: return@runCatching
                // A bounds-only decode reads the dimensions without allocating pixels, so the size
                // checks run before any full decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching
                // The product is widened to Long to avoid Int overflow. For example, 8000×6000 is
                // 48,000,000 pixels, which exceeds the cap, so the photo is skipped.
                if (bounds.outWidth.toLong() * bounds.outHeight > 40_000_000L) return@runCatching
                var sample = 1
                // The sample size doubles until the longer side fits within 1024. For 4000×3000:
                // 4000/1 and 4000/2 are over 1024, and 4000/4 = 1000 is not, so the sample is 4.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                // A full decode that returns null adds nothing.
                BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)?.let { out.add(it) }
            }
        }
        return out
    }

    /**
     * Posts my location, fetches the matching candidates and returns decrypted
     * discover cards for those whose profile key has been revealed to me.
     */
    fun discover(
        baseUrl: String,
        mnemonic: String,
        cell: String,
        maxDistanceKm: Int?,
    ): List<DiscoverCard> {
        ServerClient.postLocation(baseUrl, mnemonic, cell)
        val candidates = ServerClient.matching(baseUrl, mnemonic, maxDistanceKm)
        // Both keys are derived once, outside the loop, and reused for every candidate.
        val myProfileKey = profileKey(mnemonic)
        val myScalar = IdentityDerivation.x25519Scalar(mnemonic)
        // A candidate becomes a card only if every step succeeds; any null or exception drops it
        // through getOrNull.
        return candidates.mapNotNull { c ->
            runCatching {
                // Offer my profile key to the candidate, encrypted so the server never sees it.
                val peerKey = ServerClient.identityX25519(baseUrl, c.pseudonym)
                if (peerKey != null) {
                    CryptoTools.wrapKey(myProfileKey, peerKey)?.let {
                        // The offer is made whether or not the candidate has revealed to me. Its
                        // own runCatching keeps a failed upload from stopping the read of their
                        // reveal.
                        runCatching { ServerClient.putReveal(baseUrl, mnemonic, c.pseudonym, it) }
                    }
                }
                // Until the candidate has revealed their profile key to me, no card is produced.
                val wrap = ServerClient.getReveal(baseUrl, mnemonic, c.pseudonym) ?: return@runCatching null
                val theirKey = CryptoTools.unwrapKey(wrap, myScalar) ?: return@runCatching null
                val stored = ServerClient.getProfile(baseUrl, mnemonic, c.pseudonym) ?: return@runCatching null
                val plain = CryptoTools.open(stored.first, theirKey) ?: return@runCatching null
                // A ciphertext that opens but whose plaintext hash differs from the stored one is
                // rejected.
                if (!java.util.Arrays.equals(CryptoTools.sha256(plain), stored.second)) return@runCatching null
                decodeCard(baseUrl, mnemonic, c.pseudonym, c.distanceKm, c.stars, c.tier, c.material, plain)
            }.getOrNull()
        }
    }

    /**
     * Distance, stars, tier and material come from the server's candidate entry; every other field
     * comes from the decrypted JSON, with missing strings falling back to empty.
     */
    private fun decodeCard(
        baseUrl: String,
        mnemonic: String,
        pseudonym: String,
        distanceKm: Double,
        stars: Int,
        tier: Int,
        material: String,
        plaintext: ByteArray,
    ): DiscoverCard {
        val obj = JSONObject(plaintext.toString(Charsets.UTF_8))
        val photos = obj.optJSONArray("photos") ?: JSONArray()
        val bitmaps = decodePhotos(baseUrl, mnemonic, photos)
        // Older payloads may carry only the scalar `matchingMood` field, so both
        // forms are passed on.
        val mood = MatchingMood.readSelection(
            obj.optJSONArray("matchingMoods"),
            obj.has("matchingMoods"),
            obj.optString("matchingMood", ""),
        )
        val gendersJson = obj.optJSONArray("genders")
        return DiscoverCard(
            pseudonym = pseudonym,
            distanceKm = distanceKm,
            stars = stars,
            tier = tier,
            material = material,
            displayName = obj.optString("displayName", ""),
            age = if (obj.has("age")) {
                // optInt yields 0 for a non-numeric value, which fails the range check. An age of
                // 17, or any value outside 18..99, becomes null just as a missing key does.
                obj.optInt("age").takeIf { it in 18..99 }
            } else {
                null
            },
            genders = Gender.parseWireList(gendersJson),
            text = obj.optString("text", ""),
            photoCount = photos.length(),
            photos = bitmaps,
            matchingMoods = mood,
        )
    }

    /* ---- ratchet bundle (key exchange rides the server) ---- */

    fun publishBundle(baseUrl: String, mnemonic: String, handle: E2ee.Handle): Boolean {
        // When the handle produces no bundle, nothing is uploaded and false is returned.
        val bundle = handle.createBundle() ?: return false
        ServerClient.putBundle(baseUrl, mnemonic, bundle)
        return true
    }

    /**
     * Before a peer's session is established, their bundle is checked against
     * the key-transparency log: the signed tree head, the peer's identity record,
     * the bundle record and, when the tree has grown since the last pinned head,
     * a consistency proof.
     *
     * @return false when there is no transparency guard or the peer has no bundle
     * yet; throws [KeyTransparency.VerificationException] when the head or the
     * identity record is missing or verification fails.
     */
    fun ensureSession(baseUrl: String, mnemonic: String, handle: E2ee.Handle, peer: String): Boolean {
        val guard = transparency ?: return false // no transparency guard, no session
        val bundle = ServerClient.getBundle(baseUrl, mnemonic, peer) ?: return false
        val head = ServerClient.transparencyHead(baseUrl)
            ?: throw KeyTransparency.VerificationException("no signed tree head")
        val record = ServerClient.transparencyIdentity(baseUrl, peer)
            ?: throw KeyTransparency.VerificationException("no identity record for this person")
        val evidence = ServerClient.transparencyBundle(baseUrl, peer)
        val pinned = guard.lastHead()
        // A consistency proof is fetched only when the tree has grown past the pinned head. For
        // example, pinned size 100 and head 120 fetch a proof from 100 to 120; a head of 100
        // passes null.
        val consistency = if (pinned != null && head.treeSize > pinned.first) {
            ServerClient.transparencyConsistency(baseUrl, pinned.first, head.treeSize)
        } else {
            null
        }
        // verify throws on failure, so processBundle runs only after verification passes. The
        // bundle is identified by the hex of its SHA-256.
        guard.verify(peer, head, record, evidence, CryptoTools.hex(CryptoTools.sha256(bundle)), consistency)
        return handle.processBundle(peer, bundle)
    }

    /** Encrypts a message and sends it to [peer]. */
    fun send(baseUrl: String, mnemonic: String, handle: E2ee.Handle, peer: String, text: String): Boolean {
        // A missing guard or bundle returns false, but verification exceptions from ensureSession
        // propagate to the caller.
        if (!ensureSession(baseUrl, mnemonic, handle, peer)) return false
        val envelope = handle.encrypt(peer, text.toByteArray()) ?: return false
        ServerClient.sendMessage(baseUrl, mnemonic, peer, envelope)
        return true
    }

    fun sendWithRetry(
        baseUrl: String,
        mnemonic: String,
        handle: E2ee.Handle,
        peer: String,
        text: String,
        maxAttempts: Int = 2,
    ): Boolean {
        // Encryption happens once, before the loop, so every attempt resends the same envelope.
        if (!ensureSession(baseUrl, mnemonic, handle, peer)) return false
        val envelope = handle.encrypt(peer, text.toByteArray()) ?: return false
        var lastError: Exception? = null
        // With maxAttempts = 2, a first failure is recorded and the second attempt either returns
        // true or rethrows its own error. With maxAttempts of 0 or less, the loop never runs and
        // an IllegalStateException is thrown.
        repeat(maxAttempts) { attempt ->
            try {
                ServerClient.sendMessage(baseUrl, mnemonic, peer, envelope)
                return true
            } catch (error: Exception) {
                lastError = error
                if (attempt == maxAttempts - 1) throw error
            }
        }
        throw lastError ?: IllegalStateException("send failed")
    }

    /** Fetches pending messages, decrypts those from [peer] and acknowledges the decrypted ones. */
    fun receive(baseUrl: String, mnemonic: String, handle: E2ee.Handle, peer: String): List<String> {
        val pending = ServerClient.fetchMessages(baseUrl, mnemonic)
        val out = mutableListOf<String>()
        val ackedIds = mutableListOf<String>()
        for (message in pending) {
            // Messages from other senders are neither decrypted nor acknowledged, so they stay
            // pending on the server.
            if (message.sender != peer) continue
            // Exceptions from session verification or decryption are swallowed here; that message
            // is simply not returned or acknowledged.
            runCatching {
                // ensureSession runs again for every message from this peer, so each one repeats
                // the transparency check.
                if (ensureSession(baseUrl, mnemonic, handle, message.sender)) {
                    handle.decrypt(message.sender, message.ciphertext)?.let {
                        out.add(String(it))
                        ackedIds.add(message.messageId)
                    }
                }
            }
        }
        // Only messages that decrypted are acknowledged; failed ones remain for a later fetch.
        if (ackedIds.isNotEmpty()) ServerClient.ackMessages(baseUrl, mnemonic, ackedIds)
        return out
    }
}
