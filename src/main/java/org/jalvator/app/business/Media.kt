/*
 * Turns media into an Envelope by slicing the native output at fixed offsets, and hands the parts
 * back to native code to decrypt.
 */
package org.jalvator.app.business

/**
 * Media encryption, reached through the native business library. Each item is encrypted with its own key.
 */
object Media {
    /** An encrypted media envelope: key, nonce, blob id and ciphertext. */
    data class Envelope(
        val key: ByteArray,
        val nonce: ByteArray,
        val blobId: ByteArray,
        val ciphertext: ByteArray,
    )

    /**
     * Sum of the fields before the ciphertext: 4-byte prefix + 32-byte key + 24-byte nonce +
     * 16-byte blob id = 76.
     */
    private const val HEADER = 76

    /** Encrypts the data and splits the native output (after a 4-byte prefix) into an envelope; null on error. */
    fun encrypt(data: ByteArray, mime: String): Envelope? {
        val raw = Native.mediaEncrypt(data, mime) ?: return null
        // Output of exactly 76 bytes, which would leave an empty ciphertext, is rejected along
        // with anything shorter.
        if (raw.size <= HEADER) return null
        return Envelope(
            key = raw.copyOfRange(4, 36),
            nonce = raw.copyOfRange(36, 60),
            blobId = raw.copyOfRange(60, 76),
            ciphertext = raw.copyOfRange(HEADER, raw.size),
        )
    }

    /** Decrypts an envelope; null on failure. */
    fun decrypt(envelope: Envelope): ByteArray? = Native.mediaDecryptParts(
        envelope.ciphertext,
        envelope.key,
        envelope.nonce,
        envelope.blobId,
    )

    /** Native media self-test. */
    fun selfTest(): Boolean = Native.mediaSelfTest()
}
