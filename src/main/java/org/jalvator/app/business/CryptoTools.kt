/*
 * Small crypto helpers shared by the profile, match, media and report-evidence code: lowercase hex
 * encoding, SHA-256, and thin wrappers over the native seal/open and key-wrap functions. Callers
 * that pass no associated data or context get fixed domain labels, so a ciphertext or wrap made for
 * one purpose does not open under another.
 */
package org.jalvator.app.business

import java.security.MessageDigest

/**
 * Hex, hashing, authenticated sealing and X25519 key wrapping. Failures of the native calls are
 * reported as null, except where noted.
 */
object CryptoTools {
    /** Associated data for profile and match-side payloads sealed without an explicit aad. */
    private const val PROFILE_SEAL_AAD = "772797e1-5952-4450-b3cb-40fc01280596/profile-seal/v1"

    /** Context for profile-key and match-key reveals wrapped without an explicit context. */
    private const val KEY_REVEAL_CONTEXT = "772797e1-5952-4450-b3cb-40fc01280596/key-reveal/v1"

    private const val DIGITS = "0123456789abcdef"

    /** Lowercase hex of [bytes]; an empty array gives "". */
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            val value = b.toInt() and 0xff
            append(DIGITS[value ushr 4])
            append(DIGITS[value and 0xf])
        }
    }

    /** Decodes hex (either case); throws IllegalArgumentException on odd length or a non-hex digit. */
    fun unhex(text: String): ByteArray {
        require(text.length % 2 == 0) { "odd hex length" }
        return ByteArray(text.length / 2) { i ->
            val high = DIGITS.indexOf(text[2 * i].lowercaseChar())
            val low = DIGITS.indexOf(text[2 * i + 1].lowercaseChar())
            require(high >= 0 && low >= 0) { "invalid hex digit" }
            ((high shl 4) or low).toByte()
        }
    }

    /** SHA-256 digest of [data]. */
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Seals [plaintext] under a 32-byte [key] with the profile-seal label as aad; null on failure. */
    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray? =
        Native.seal(key, plaintext, PROFILE_SEAL_AAD.toByteArray(Charsets.UTF_8))

    /** Seals [plaintext] under [key] bound to [aad]; throws IllegalStateException on failure. */
    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        checkNotNull(Native.seal(key, plaintext, aad)) { "seal failed" }

    /** Opens a sealed [blob]; null on a wrong key, wrong aad or altered bytes. */
    fun open(
        blob: ByteArray,
        key: ByteArray,
        aad: ByteArray = PROFILE_SEAL_AAD.toByteArray(Charsets.UTF_8),
    ): ByteArray? = Native.open(blob, key, aad)

    /** Wraps [key] to the recipient's X25519 [peerPublic] key, bound to [context]; null on failure. */
    fun wrapKey(key: ByteArray, peerPublic: ByteArray, context: String = KEY_REVEAL_CONTEXT): ByteArray? =
        Native.wrapKey(key, peerPublic, context.toByteArray(Charsets.UTF_8))

    /** Unwraps [wrap] with the holder's X25519 [scalar] and the same [context]; null on failure. */
    fun unwrapKey(wrap: ByteArray, scalar: ByteArray, context: String = KEY_REVEAL_CONTEXT): ByteArray? =
        Native.unwrapKey(wrap, scalar, context.toByteArray(Charsets.UTF_8))
}
