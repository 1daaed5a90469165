/*
 * Checks a person's identity keys and prekey bundle against a signed transparency-log tree head,
 * and writes local pins only if every check passes. verify works in a fixed order: log key
 * authorization, tree head signature, identity record, bundle record, then consistency with the
 * last pinned head. verifiedPayload does the hash, inclusion, type and pseudonym checks shared by
 * both records, and lastHead reads the stored head back for the consistency step. All pins live in
 * the injected PinStore under the companion's key names.
 */
package org.jalvator.app.transparency

import org.jalvator.app.net.ConsistencyProof
import org.jalvator.app.net.TransparencyHead
import org.jalvator.app.net.TransparencyRecord
import org.json.JSONObject

/**
 * Verification of a person's records against the transparency log.
 *
 * An account is only trusted if all of this verifies: the log key is authorized, the tree head
 * is validly signed, identity and prekey bundle are included in the signed tree and match the
 * locally pinned values, and the tree head is consistent with the last pinned one.
 */
class KeyTransparency(private val pins: PinStore, private val authorized: (ByteArray) -> Boolean) {

    /**
     * Thrown for evidence that is missing, malformed, or fails a hash, signature or inclusion
     * check.
     */
    class VerificationException(message: String) : Exception(message)

    /**
     * Thrown when evidence contradicts a pin (changed keys or bundle, a shrunk, rewritten or
     * inconsistent log), and also for an unauthorized log key.
     */
    class IdentityChangedException(message: String) : Exception(message)

    /**
     * Verify [head], [identity] and [bundle] for [pseudonym]; update the local pins on success.
     * Throws without updating any pin if anything in the evidence does not check out.
     */
    fun verify(
        pseudonym: String,
        head: TransparencyHead,
        identity: TransparencyRecord,
        bundle: TransparencyRecord?,
        seenBundleHash: String,
        consistency: ConsistencyProof?,
    ): VerifiedPeer {
        /**
         * The authorized callback judges the raw log key before anything else is checked, so an
         * unauthorized key fails even if its signature would verify.
         */
        if (!authorized(head.publicKey)) {
            throw IdentityChangedException("the transparency log key is not authorized")
        }
        val treeHead = TransparencyVerifier.TreeHead(
            head.treeSize, head.rootHash, head.timestamp, head.signature, head.publicKey,
        )
        /**
         * verifyTreeHead receives head.publicKey, the same key carried in the head, so the
         * authorized check above is what limits which keys are accepted.
         */
        if (!TransparencyVerifier.verifyTreeHead(treeHead, head.publicKey)) {
            throw VerificationException("the signed tree head is invalid")
        }

        // Identity record: hash matches body, included in the signed tree, right pseudonym.
        val identityPayload = verifiedPayload(identity, head, "identity", pseudonym)
        val x25519 = identityPayload.optString("x25519_public")
        val ed25519 = identityPayload.optString("ed25519_public")
        /**
         * Both keys must be 64 characters long, which unhex turns into the byte arrays returned in
         * VerifiedPeer.
         */
        if (x25519.length != 64 || ed25519.length != 64) {
            throw VerificationException("the identity record has no valid keys")
        }

        // Unpinned keys here are trusted on first use (TOFU), not verified out of band.
        val identityPinKey = PIN_IDENTITY + pseudonym
        /**
         * Joining both keys with "|" means a change to either key alone changes the pinned value.
         */
        val identityValue = "$x25519|$ed25519"
        /**
         * With no pin yet nothing is compared and the keys get pinned at the end; a later
         * different value throws before any pin is written.
         */
        pins.get(identityPinKey)?.let { known ->
            if (known != identityValue) {
                throw IdentityChangedException("the identity keys of this person changed")
            }
        }

        // Bundle: must be committed in the log (TOFU, explicit) and match what we received.
        if (bundle == null) {
            throw VerificationException("the prekey bundle is not committed in the transparency log")
        }
        /**
         * The bundle record goes through the same hash, inclusion, type and pseudonym checks as
         * the identity record, against the same tree head.
         */
        val bundlePayload = verifiedPayload(bundle, head, "bundle", pseudonym)
        val committedBundleHash = bundlePayload.optString("bundle_sha256")
        /**
         * The caller's hash of the bundle it actually received must equal the committed
         * bundle_sha256 as an exact, case-sensitive string.
         */
        if (committedBundleHash != seenBundleHash) {
            throw VerificationException("the bundle does not match the transparency log")
        }
        val bundlePinKey = PIN_BUNDLE + pseudonym
        pins.get(bundlePinKey)?.let { known ->
            if (known != committedBundleHash) {
                throw IdentityChangedException("the prekey bundle of this person changed")
            }
        }

        // Consistency with the last pinned tree head (append-only history).
        lastHead()?.let { (lastSize, lastRoot) ->
            when {
                // For example, with a pinned head of size 10, a new head of size 9 fails here,
                // size 10 must carry the same root hex, and size 15 needs a proof.
                head.treeSize < lastSize -> throw IdentityChangedException("the transparency log shrank")
                head.treeSize == lastSize -> if (TransparencyVerifier.hex(head.rootHash) != lastRoot) {
                    throw IdentityChangedException("the transparency log was rewritten")
                }
                else -> {
                    val proof = consistency
                        ?: throw VerificationException("missing consistency proof")
                    // The proof must start exactly at the pinned size and root and end exactly at
                    // the new head, and verifyConsistency must accept it; for pinned size 10 and
                    // head size 15 that means firstSize 10 and secondSize 15.
                    val linked = proof.firstSize == lastSize &&
                        TransparencyVerifier.hex(proof.firstRoot) == lastRoot &&
                        TransparencyVerifier.verifyConsistency(
                            proof.firstSize, proof.firstRoot, proof.secondSize,
                            proof.secondRoot, proof.leafHashes,
                        ) &&
                        proof.secondSize == head.treeSize &&
                        proof.secondRoot.contentEquals(head.rootHash)
                    if (!linked) throw IdentityChangedException("the transparency log is not consistent")
                }
            }
        }

        /**
         * All four pins go out in one putAll only after every check has passed, so a failure
         * leaves the earlier pins untouched.
         */
        pins.putAll(
            mapOf(
                PIN_LOG_KEY to TransparencyVerifier.hex(head.publicKey),
                identityPinKey to identityValue,
                bundlePinKey to committedBundleHash,
                PIN_HEAD to "${head.treeSize}:${TransparencyVerifier.hex(head.rootHash)}",
            ),
        )
        return VerifiedPeer(
            x25519Public = TransparencyVerifier.unhex(x25519),
            ed25519Public = TransparencyVerifier.unhex(ed25519),
            bundleHash = committedBundleHash,
        )
    }

    /** The last pinned tree head as (tree_size, root hex), for consistency proofs. */
    fun lastHead(): Pair<Int, String>? {
        // The stored format is "size:roothex", as written at the end of verify.
        val raw = pins.get(PIN_HEAD) ?: return null
        val parts = raw.split(":")
        // A malformed stored head throws rather than returning null, so verify fails instead of
        // quietly skipping the consistency check.
        if (parts.size != 2) throw VerificationException("invalid stored transparency head")
        val size = parts[0].toIntOrNull() ?: throw VerificationException("invalid stored tree size")
        // The root must be exactly 64 lowercase hex characters, so for example "12:abc" is
        // rejected.
        if (size < 0 || !parts[1].matches(Regex("[0-9a-f]{64}"))) {
            throw VerificationException("invalid stored transparency head")
        }
        return size to parts[1]
    }

    private fun verifiedPayload(
        record: TransparencyRecord,
        head: TransparencyHead,
        expectedType: String,
        expectedPseudonym: String,
    ): JSONObject {
        // The body is checked against its entry hash first, and then that hash must be included
        // under the signed root, which ties the parsed JSON to the tree head.
        if (!TransparencyVerifier.verifyRecordHash(record.body, record.entryHash)) {
            throw VerificationException("the transparency entry body does not match its hash")
        }
        if (!TransparencyVerifier.verifyInclusion(record.entryHash, record.proof, head.rootHash)) {
            throw VerificationException("the transparency entry is not included in the signed root")
        }
        // Malformed JSON throws a JSONException from the constructor, not a VerificationException.
        val entry = JSONObject(record.body.toString(Charsets.UTF_8))
        if (entry.optString("entry_type") != expectedType) {
            throw VerificationException("the transparency entry is not a $expectedType record")
        }
        // getJSONObject throws if there is no payload object, unlike the optString lookups, which
        // return a default.
        val payload = entry.getJSONObject("payload")
        if (payload.optString("pseudonym") != expectedPseudonym) {
            throw VerificationException("the transparency entry belongs to a different identity")
        }
        return payload
    }

    data class VerifiedPeer(
        val x25519Public: ByteArray,
        val ed25519Public: ByteArray,
        val bundleHash: String?,
    )

    /**
     * The identity and bundle prefixes are followed by the pseudonym; the same names are the ones
     * hasLegacyHistory looks for without a scope prefix.
     */
    private companion object {
        const val PIN_LOG_KEY = "log_key"
        const val PIN_IDENTITY = "identity:"
        const val PIN_BUNDLE = "bundle:"
        const val PIN_HEAD = "head"
    }
}
