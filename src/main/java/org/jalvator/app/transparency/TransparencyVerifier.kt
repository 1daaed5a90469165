/*
 * Provides stateless checks for a key-transparency log: SHA-256 hashing and lowercase hex
 * conversion, Merkle roots built from ordered leaf hashes, inclusion and consistency checks
 * against such roots, and Ed25519 verification of signed tree heads. The verify methods return
 * false rather than throwing on malformed input. hex also renders the root inside the message that
 * verifyTreeHead checks.
 */
package org.jalvator.app.transparency

import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Pure cryptographic checks for the key-transparency log. */
internal object TransparencyVerifier {

    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xff stops
     * negative bytes from sign-extending, so -1 becomes 255 and renders as "ff".
     */
    fun hex(bytes: ByteArray): String {
        val chars = "0123456789abcdef"
        val out = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            val value = byte.toInt() and 0xff
            out.append(chars[value ushr 4])
            out.append(chars[value and 0x0f])
        }
        return out.toString()
    }

    /**
     * Inverse of hex: each character pair is parsed in base 16, so "ab" yields the byte 0xab. An
     * odd length fails the require, and a non-hex pair throws from toInt.
     */
    fun unhex(text: String): ByteArray {
        require(text.length % 2 == 0) { "hex string has an odd length" }
        return ByteArray(text.length / 2) { index ->
            text.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /** Merkle root over an ordered list of leaf hashes; odd levels duplicate their last node. */
    fun merkleRoot(leafHashes: List<ByteArray>): ByteArray {
        // An empty leaf list yields a fixed 32-byte array instead of a hash.
        if (leafHashes.isEmpty()) return ByteArray(32)
        var level = leafHashes.toMutableList()
        while (level.size > 1) {
            // Pads an odd level with a copy of its last node. For leaves A, B, C the level becomes
            // A, B, C, C, then H(A+B), H(C+C), and the root is the hash of that pair.
            if (level.size % 2 == 1) level.add(level.last())
            level = MutableList(level.size / 2) { index ->
                sha256(level[index * 2] + level[index * 2 + 1])
            }
        }
        return level[0]
    }

    /** One step of a Merkle inclusion proof. */
    data class ProofStep(val left: Boolean, val hash: ByteArray)

    /** Recompute the root from an entry hash and its inclusion proof. */
    fun verifyInclusion(
        entryHash: ByteArray,
        proof: List<ProofStep>,
        root: ByteArray,
    ): Boolean {
        var current = entryHash
        for (step in proof) {
            // A left step means the sibling hash goes before the running hash. An empty proof
            // succeeds only when entryHash itself equals root.
            current = if (step.left) sha256(step.hash + current)
            else sha256(current + step.hash)
        }
        return current.contentEquals(root)
    }

    /**
     * A new root extends a smaller one when the first leaves reproduce the
     * old root and all leaves reproduce the new one.
     */
    fun verifyConsistency(
        firstSize: Int,
        firstRoot: ByteArray,
        secondSize: Int,
        secondRoot: ByteArray,
        leafHashes: List<ByteArray>,
    ): Boolean {
        // The whole leaf list is required rather than a compact proof, and both roots are
        // recomputed from it. So the first tree must be an exact prefix of the second.
        if (firstSize < 0 || secondSize < firstSize || leafHashes.size != secondSize) {
            return false
        }
        if (!merkleRoot(leafHashes.take(firstSize)).contentEquals(firstRoot)) {
            return false
        }
        return merkleRoot(leafHashes).contentEquals(secondRoot)
    }

    /** A signed tree head: the server's signature over size, root, timestamp. */
    data class TreeHead(
        val treeSize: Int,
        val rootHash: ByteArray,
        val timestamp: Long,
        val signature: ByteArray,
        val publicKey: ByteArray,
    )

    /**
     * Verify the server's Ed25519 signature over the canonical head bytes. A
     * changed public key is a key rotation and fails closed.
     */
    fun verifyTreeHead(head: TreeHead, expectedPublicKey: ByteArray? = null): Boolean {
        /**
         * Pinning is optional: with no expected key, any well-formed key whose signature verifies
         * is accepted.
         */
        if (expectedPublicKey != null && !head.publicKey.contentEquals(expectedPublicKey)) {
            return false
        }
        /**
         * Ed25519 public keys are 32 bytes and signatures 64, so wrong lengths are rejected before
         * the key parameters are built.
         */
        if (head.publicKey.size != 32 || head.signature.size != 64) {
            return false
        }
        return try {
            // Must match the server's canonical JSON byte-for-byte.
            val canonical = """{"root_hash":"${hex(head.rootHash)}","timestamp":${head.timestamp},"tree_size":${head.treeSize}}"""
            val message = canonical.toByteArray(Charsets.UTF_8)
            val verifier = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(head.publicKey, 0))
                update(message, 0, message.size)
            }
            verifier.verifySignature(head.signature)
        } catch (e: Exception) {
            // Any exception from key parsing or verification is reported as a failed signature.
            false
        }
    }

    /** Check fetched canonical bytes against the hash listed for them. */
    fun verifyRecordHash(body: ByteArray, entryHash: ByteArray): Boolean =
        sha256(body).contentEquals(entryHash)
}
