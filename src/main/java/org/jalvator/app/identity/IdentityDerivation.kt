/*
 * Derives four separate 32-byte values from a 24-word phrase. Bip39 recovers and checks the
 * phrase's entropy, then HKDF-SHA256 expands it with a distinct info label for each purpose, so
 * each label yields unrelated output from the same phrase. An invalid phrase fails with
 * IllegalArgumentException before any hashing.
 */
package org.jalvator.app.identity

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Deterministic identity derivation from a 24-word phrase whose BIP39 entropy
 * bytes are used directly as HKDF-SHA256 input keying material.
 *
 * Every call returns a freshly allocated array. Callers should zero their
 * copies after use.
 */
object IdentityDerivation {
    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val OUTPUT_BYTES = 32
    private const val SALT_BYTES = 32

    /**
     * Changing any of these labels changes every value derived for that purpose.
     */
    const val PSEUDONYM_INFO = "772797e1-5952-4450-b3cb-40fc01280596/pseudonym/v1"
    const val ED25519_INFO = "772797e1-5952-4450-b3cb-40fc01280596/ed25519/v1"
    const val X25519_INFO = "772797e1-5952-4450-b3cb-40fc01280596/x25519/v1"
    const val MATCH_KEY_INFO = "772797e1-5952-4450-b3cb-40fc01280596/match-key/v1"

    fun pseudonym(mnemonic: String): ByteArray = deriveFromMnemonic(mnemonic, PSEUDONYM_INFO)

    fun ed25519Seed(mnemonic: String): ByteArray = deriveFromMnemonic(mnemonic, ED25519_INFO)

    fun x25519Scalar(mnemonic: String): ByteArray = deriveFromMnemonic(mnemonic, X25519_INFO)

    fun matchKey(mnemonic: String): ByteArray = deriveFromMnemonic(mnemonic, MATCH_KEY_INFO)

    /**
     * Produces the pseudonym as lowercase hex; e.g. byte -81 masks to 175, which gives 'a' and
     * then 'f'.
     */
    fun pseudonymHex(mnemonic: String): String {
        val digits = "0123456789abcdef"
        return buildString(64) {
            for (b in pseudonym(mnemonic)) {
                val value = b.toInt() and 0xff
                append(digits[value ushr 4])
                append(digits[value and 0xf])
            }
        }
    }

    private fun deriveFromMnemonic(mnemonic: String, info: String): ByteArray {
        val entropy = Bip39.entropyFromMnemonic(mnemonic)
        // Encodes the info label as ASCII bytes before it enters the expand step.
        return hkdfSha256(entropy, info.toByteArray(Charsets.US_ASCII), OUTPUT_BYTES)
    }

    /** RFC5869 HKDF-SHA256 with an all-zero 32-byte salt. */
    private fun hkdfSha256(
        ikm: ByteArray,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        // The single-byte counter allows at most 255 blocks of 32 bytes.
        require(length in 1..(255 * 32)) { "invalid HKDF output length" }

        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(ByteArray(SALT_BYTES), HMAC_ALGORITHM))
        // In the extract step, the entropy is HMACed under the salt key to give the pseudorandom
        // key.
        val prk = mac.doFinal(ikm)

        mac.init(SecretKeySpec(prk, HMAC_ALGORITHM))
        val output = ByteArrayOutputStream()
        var counter = 1
        // In the expand step, each block is the HMAC of the info label followed by the counter
        // byte; for the 32 bytes requested here, the loop runs once with counter 1.
        while (output.size() < length) {
            mac.update(info)
            mac.update(counter.toByte())
            val block = mac.doFinal()
            output.write(block, 0, block.size)
            counter++
        }
        // Trims the last block when the length is not a multiple of 32; at 32 the array is
        // returned unchanged.
        return output.toByteArray().let { bytes ->
            if (bytes.size == length) bytes else bytes.copyOf(length)
        }
    }

}
