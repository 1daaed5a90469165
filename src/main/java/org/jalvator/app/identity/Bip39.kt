/*
 * Converts between 32 bytes of entropy and a 24-word phrase in both directions, checks an 8-bit
 * SHA-256 checksum, and generates new phrases from SecureRandom. Both conversions build a string
 * of '0' and '1' characters: 256 entropy bits plus 8 checksum bits, read as 24 groups of 11 bits
 * with one word index per group. The word list comes from installWords if it was called. Otherwise
 * it comes from a classpath resource or from a file found by walking up from the working
 * directory.
 */
package org.jalvator.app.identity

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A small BIP39 implementation for 24-word English mnemonics.
 *
 * A mnemonic encodes 32 bytes of entropy as 24 words from the BIP39 English
 * list plus the one-byte SHA-256 checksum. The identity derivation uses the
 * recovered 32 entropy bytes directly as input keying material; no PBKDF2
 * seed is derived here.
 */
object Bip39 {
    const val WORDLIST_ASSET = "bip39_english.txt"
    const val ENTROPY_BYTES = 32
    const val WORD_COUNT = 24

    private const val WORDLIST_SIZE = 2_048
    private const val CHECKSUM_BITS = 8
    /**
     * 264 bits equals 24 words of 11 bits each, so the last word carries the final 3 entropy bits
     * and all 8 checksum bits.
     */
    private const val TOTAL_BITS = ENTROPY_BYTES * 8 + CHECKSUM_BITS
    private const val ASSET_SUFFIX = "src/main/assets/$WORDLIST_ASSET"

    /**
     * Marked volatile so a list stored by installWords on one thread is seen by loadWords on other
     * threads; only installWords sets it.
     */
    @Volatile
    private var installed: List<String>? = null

    /** Convert exactly 32 entropy bytes into 24 BIP39 words. */
    fun mnemonicFromEntropy(
        entropy: ByteArray,
        words: List<String> = loadWords(),
    ): String {
        require(entropy.size == ENTROPY_BYTES) { "entropy must be 32 bytes long" }
        validateWords(words)

        val checksum = checksum(entropy)
        val bits = StringBuilder(TOTAL_BITS)
        entropy.forEach { byte ->
            for (shift in 7 downTo 0) {
                // Shifting the sign-extended Int and then masking with 1 still yields the byte's
                // own bits, e.g. 0x80 gives 1 followed by seven 0s.
                bits.append((byte.toInt() shr shift) and 1)
            }
        }
        for (shift in 7 downTo 0) {
            bits.append((checksum shr shift) and 1)
        }

        return buildString {
            repeat(WORD_COUNT) { wordIndex ->
                if (wordIndex > 0) append(' ')
                val start = wordIndex * 11
                // Example: word 0 is bits 0 to 10, so entropy starting 0xFF 0xE0 gives
                // 11111111111, which is index 2047.
                val value = bits.substring(start, start + 11).toInt(2)
                // Catches lists shorter than 2048 entries, which validateWords alone does not
                // reject.
                require(value < words.size) { "word list contains fewer than 2048 words" }
                append(words[value])
            }
        }
    }

    /** Restore and validate the 32 BIP39 entropy bytes from the seed phrase. */
    fun entropyFromMnemonic(
        mnemonic: String,
        words: List<String> = loadWords(),
    ): ByteArray {
        validateWords(words)
        // Any run of whitespace separates words, so extra spaces or newlines are accepted; the
        // lookup is exact, so a word with different letter case counts as unknown.
        val phrase = mnemonic.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        require(phrase.size == WORD_COUNT) { "a seed phrase must have exactly 24 words" }

        val wordIndexes = HashMap<String, Int>(words.size)
        words.forEachIndexed { index, word ->
            require(wordIndexes.put(word, index) == null) { "word list contains duplicate words" }
        }

        val bits = StringBuilder(TOTAL_BITS)
        phrase.forEach { word ->
            val index = wordIndexes[word]
                ?: throw IllegalArgumentException("unknown word in the seed phrase: $word")
            for (shift in 10 downTo 0) {
                bits.append((index shr shift) and 1)
            }
        }

        val entropy = ByteArray(ENTROPY_BYTES)
        for (byteIndex in entropy.indices) {
            val start = byteIndex * 8
            // toInt(2) yields 0 to 255, and toByte keeps the low 8 bits, so 200 is stored as -56.
            entropy[byteIndex] = bits.substring(start, start + 8).toInt(2).toByte()
        }
        // The remaining 8 bits are the checksum, which must equal the first SHA-256 byte of the
        // rebuilt entropy.
        val actualChecksum = bits.substring(ENTROPY_BYTES * 8).toInt(2)
        require(actualChecksum == checksum(entropy)) { "seed phrase checksum is invalid" }
        return entropy
    }

    fun generateMnemonic(
        random: SecureRandom = SecureRandom(),
        words: List<String> = loadWords(),
    ): String = ByteArray(ENTROPY_BYTES).also(random::nextBytes).let { mnemonicFromEntropy(it, words) }

    /** Install an already-loaded word list. */
    fun installWords(words: List<String>) {
        validateWords(words)
        installed = words
    }

    /**
     * Closes the stream and drops blank lines and surrounding whitespace before it enforces a
     * count of exactly 2048.
     */
    fun loadWords(stream: InputStream): List<String> {
        val words = stream.use { input ->
            input.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.map(String::trim).filter(String::isNotEmpty).toList()
            }
        }
        require(words.size == WORDLIST_SIZE) {
            "BIP39 word list must contain $WORDLIST_SIZE words (found: ${words.size})"
        }
        validateWords(words)
        return words
    }

    /**
     * Tries the installed list first, then the classpath resource, then the first existing
     * candidate file; a list read from the classpath or a file is not stored, so each call reads
     * it again.
     */
    fun loadWords(): List<String> {
        installed?.let { return it }

        Bip39::class.java.classLoader
            ?.getResourceAsStream(WORDLIST_ASSET)
            ?.let(::loadWords)
            ?.let { return it }

        candidateFiles().firstOrNull { it.isFile }?.let { file ->
            return loadWords(file.inputStream())
        }

        error("BIP39 word list $WORDLIST_ASSET not found (check classpath or src/main/assets)")
    }

    private fun candidateFiles(): List<File> {
        val candidates = linkedSetOf<File>()
        // Visits up to 8 directories, starting with the working directory and then its parents,
        // and tries three asset paths in each; the linked set keeps nearest-first order and drops
        // duplicates.
        var directory: File? = File(System.getProperty("user.dir") ?: ".").absoluteFile
        var steps = 0
        while (directory != null && steps < 8) {
            candidates.add(File(directory, ASSET_SUFFIX))
            candidates.add(File(directory, "app/src/main/assets/$WORDLIST_ASSET"))
            candidates.add(File(directory, "android-app/app/src/main/assets/$WORDLIST_ASSET"))
            directory = directory.parentFile
            steps++
        }
        return candidates.toList()
    }

    private fun checksum(entropy: ByteArray): Int {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(entropy)
        // The mask turns the first digest byte into 0 to 255 so it matches the 8 bits read back.
        return sha256[0].toInt() and 0xFF
    }

    /**
     * Rejects empty lists, blank entries and duplicates, but not lists of the wrong size.
     */
    private fun validateWords(words: List<String>) {
        require(words.isNotEmpty()) { "BIP39 word list must not be empty" }
        require(words.all { it.isNotBlank() }) { "BIP39 word list contains blank words" }
        require(words.toSet().size == words.size) { "BIP39 word list contains duplicate words" }
    }
}
