/*
 * Declares the native entry points used by the business layer, grouped by scoring, key derivation,
 * media encryption, sealing, key wrapping, hashing and the E2EE engine. The engine functions take
 * a Long handle; createEngine and engineImportState return such a handle. Nullable returns are how
 * native code reports failure to Kotlin.
 */
package org.jalvator.app.business

/**
 * JNI bindings to the native business library, loaded from the `business` shared library.
 */
object Native {
    // Match scoring.
    @JvmStatic external fun computeMatchScore(level: Int, distanceKm: Double): Double

    /**
     * Runs when the object is first initialized, which happens before any of its functions are
     * first called, so the library is loaded before a native method is used, wherever this block
     * sits in the body.
     */
    init {
        System.loadLibrary("business")
    }

    // Key derivation from a seed.
    @JvmStatic external fun deriveMatchKey(seed: ByteArray): ByteArray
    @JvmStatic external fun deriveProfileKey(seed: ByteArray): ByteArray
    @JvmStatic external fun derivePseudonym(seed: ByteArray): ByteArray

    // Media encryption: `mediaEncrypt` returns the raw envelope (null on error), `mediaDecryptParts`
    // decrypts from its parts, `mediaSelfTest` runs the native self-test.
    @JvmStatic external fun mediaEncrypt(data: ByteArray, mime: String): ByteArray?
    @JvmStatic external fun mediaDecrypt(envelope: ByteArray): ByteArray?
    @JvmStatic external fun mediaDecryptParts(
        ciphertext: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        blobId: ByteArray,
    ): ByteArray?

    @JvmStatic external fun mediaSelfTest(): Boolean

    // E2EE engine self-test.
    @JvmStatic external fun e2eeSelfTest(): Boolean

    // Authenticated seal/open; open returns null on failure.
    @JvmStatic external fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray?
    @JvmStatic external fun open(blob: ByteArray, key: ByteArray, aad: ByteArray): ByteArray?

    // Key wrapping to a recipient's X25519 public key, bound to `context`; unwrap returns null on failure.
    // x25519Public derives an X25519 public key from a seed.
    @JvmStatic external fun x25519Public(seed: ByteArray, info: ByteArray): ByteArray
    /**
     * Returns null rather than throwing when wrapping fails.
     */
    @JvmStatic external fun wrapKey(key: ByteArray, recipientPublic: ByteArray, context: ByteArray): ByteArray?
    @JvmStatic external fun unwrapKey(wrap: ByteArray, privateScalar: ByteArray, context: ByteArray): ByteArray?

    // Hex-encoded hash of a profile text.
    @JvmStatic external fun profileHashHex(text: String): String

    // E2EE engine, addressed by an opaque handle; state can be exported and imported.
    @JvmStatic external fun engineCreateBundle(handle: Long): ByteArray?
    @JvmStatic external fun engineIdentityPublic(handle: Long): ByteArray
    /**
     * Reports success as a Boolean.
     */
    @JvmStatic external fun engineProcessBundle(handle: Long, remote: String, bundle: ByteArray): Boolean
    /**
     * Unlike engineDecrypt, this returns a non-null array.
     */
    @JvmStatic external fun engineEncrypt(handle: Long, remote: String, plaintext: ByteArray): ByteArray
    /**
     * A null return is the failure signal for decryption.
     */
    @JvmStatic external fun engineDecrypt(handle: Long, remote: String, ciphertext: ByteArray): ByteArray?
    @JvmStatic external fun engineImportState(state: ByteArray): Long
    /**
     * Null means no state could be exported for this handle.
     */
    @JvmStatic external fun engineExportState(handle: Long): ByteArray?
    @JvmStatic external fun createEngine(name: String, registrationId: Int): Long
    /**
     * Returns a Boolean outcome rather than throwing.
     */
    @JvmStatic external fun destroyEngine(handle: Long): Boolean
}
