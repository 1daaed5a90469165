/*
 * Seals each report payload with a random 32-byte key through CryptoTools, using the evidence id
 * as associated data, and wraps that key for an X25519 public key under a fixed context string.
 * The holder of the matching private scalar unwraps the key and opens the package; every decode or
 * crypto failure there yields null. Pending keys and ephemeral scalars share one private
 * preferences file, and a "scalar:" prefix keeps the scalars apart.
 */
package org.jalvator.app.moderation

import android.content.Context
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.jalvator.app.business.CryptoTools
import org.jalvator.app.business.Native
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Report-evidence crypto: random evidence keys wrapped for an X25519 public
 * key, payloads sealed with the evidence id as associated data, and local
 * storage for pending evidence keys and ephemeral scalars.
 */

/** Context string for wrapping evidence keys. */
const val REPORT_EVIDENCE_WRAP_CONTEXT = "772797e1-5952-4450-b3cb-40fc01280596/report-evidence-wrap/v1"

/**
 * Info string used only to derive the ephemeral scalar and public key from a seed.
 */
private const val REPORT_EPHEMERAL_INFO = "772797e1-5952-4450-b3cb-40fc01280596/report-ephemeral-x25519/v1"

private const val HKDF_SALT_BYTES = 32
private const val HKDF_OUTPUT_BYTES = 32

/** Minimal HKDF-SHA256 with an all-zero salt. */
fun hkdfSha256(ikm: ByteArray, info: ByteArray, length: Int = HKDF_OUTPUT_BYTES): ByteArray {
    // The cap is 255 blocks of 32-byte output, 8160 bytes, which keeps the counter within one
    // byte.
    require(length in 1..255 * 32) { "invalid HKDF output length" }
    val salt = ByteArray(HKDF_SALT_BYTES)
    val mac = Mac.getInstance(HMAC_ALGORITHM)
    mac.init(SecretKeySpec(salt, HMAC_ALGORITHM))
    // Extract step: the pseudorandom key is the HMAC of the input under the salt, and the Mac is
    // then re-keyed with it.
    val prk = mac.doFinal(ikm)
    mac.init(SecretKeySpec(prk, HMAC_ALGORITHM))
    val output = ByteArrayOutputStream()
    var counter = 1
    // Each block is the HMAC over info and the one-byte counter; for length 40, blocks 1 and 2
    // give 64 bytes, which are cut to 40.
    while (output.size() < length) {
        mac.update(info)
        mac.update(counter.toByte())
        val block = mac.doFinal()
        output.write(block, 0, block.size)
        counter++
    }
    return output.toByteArray().copyOf(length)
}

private const val HMAC_ALGORITHM = "HmacSHA256"

/** Fresh random 32-byte evidence key. */
fun generateKey(): ByteArray = ByteArray(32).also(secureRandom::nextBytes)

private val secureRandom = SecureRandom()

/** Fresh X25519 ephemeral keypair for one piece of report evidence. */
fun generateEphemeralKeypair(evidenceId: String): EphemeralKeypair? {
    val seed = ByteArray(32).also(secureRandom::nextBytes)
    val info = REPORT_EPHEMERAL_INFO.toByteArray(Charsets.US_ASCII)
    // Derive the private scalar from the seed, bound to the protocol info string.
    val scalar = hkdfSha256(seed, info)
    // The scalar comes from HKDF over the seed, the public key from native code given the same
    // seed and info; a native failure returns null.
    val public = Native.x25519Public(seed, info) ?: return null
    // The id is "k-" plus the first 16 hex characters, or 8 bytes, of the public key's SHA-256.
    val keyId = "k-" + CryptoTools.hex(CryptoTools.sha256(public)).take(16)
    return EphemeralKeypair(keyId = keyId, publicHex = CryptoTools.hex(public), scalarHex = CryptoTools.hex(scalar))
}

fun saveEphemeralScalar(context: Context, evidenceId: String, scalarHex: String) {
    // Shares the evidence-key file under "scalar:" plus the id; apply writes asynchronously.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString("scalar:$evidenceId", scalarHex)
        .apply()
}

fun loadEphemeralScalar(context: Context, evidenceId: String): String? =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString("scalar:$evidenceId", null)

fun wrapEvidenceKeyForPub(evidenceKeyHex: String, ephemeralPubHex: String): String? {
    // Malformed hex in either argument, or a failed wrap, gives null; success returns the wrapped
    // key as hex.
    val key = runCatching { CryptoTools.unhex(evidenceKeyHex) }.getOrNull() ?: return null
    val pub = runCatching { CryptoTools.unhex(ephemeralPubHex) }.getOrNull() ?: return null
    return CryptoTools.wrapKey(key, pub, REPORT_EVIDENCE_WRAP_CONTEXT)?.let { CryptoTools.hex(it) }
}

fun decryptEvidencePackage(
    wrapHex: String,
    scalarHex: String,
    packageHex: String,
    evidenceId: String,
): String? {
    val scalar = runCatching { CryptoTools.unhex(scalarHex) }.getOrNull() ?: return null
    val evidenceKey = unwrapEvidenceKey(wrapHex, scalar) ?: return null
    val pkg = runCatching { CryptoTools.unhex(packageHex) }.getOrNull() ?: return null
    // Opening succeeds only with the evidence id that was the associated data at sealing.
    val plain = CryptoTools.open(pkg, evidenceKey, evidenceId.toByteArray(Charsets.UTF_8))
        ?: return null
    return plain.toString(Charsets.UTF_8)
}

/** Seals the payload with the evidence key, using the evidence id as associated data. */
fun encryptPackage(evidenceKey: ByteArray, payloadJson: String, evidenceId: String): ByteArray =
    CryptoTools.seal(evidenceKey, payloadJson.toByteArray(Charsets.UTF_8), evidenceId.toByteArray(Charsets.UTF_8))

/** Unwraps an evidence key with the holder's private scalar. */
fun unwrapEvidenceKey(wrapHex: String, myPrivateScalar: ByteArray): ByteArray? {
    val wrap = runCatching { CryptoTools.unhex(wrapHex) }.getOrNull() ?: return null
    return CryptoTools.unwrapKey(wrap, myPrivateScalar, REPORT_EVIDENCE_WRAP_CONTEXT)
}

private const val PREFS_NAME = "report_evidence_keys"

fun storePendingKey(context: Context, evidenceId: String, keyHex: String) {
    // Keyed by the bare evidence id; apply writes asynchronously and reports no failure.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(evidenceId, keyHex)
        .apply()
}

fun loadPendingKey(context: Context, evidenceId: String): String? =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(evidenceId, null)

fun listPendingEvidenceIds(context: Context): List<String> =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .all.keys.filter { !it.startsWith("scalar:") }.sorted()

/** Minimal client-produced chat payload. */
@Throws(JSONException::class)
fun minimalChatPayload(
    evidenceId: String,
    messageIds: List<String>,
    messages: List<Pair<String, String>>,
): String {
    // messageIds and messages are written independently; nothing checks that they match.
    val msgs = JSONArray()
    for ((id, text) in messages) {
        msgs.put(JSONObject().put("id", id).put("text", text))
    }
    return JSONObject()
        .put("type", "chat")
        .put("evidence_id", evidenceId)
        .put("message_ids", JSONArray(messageIds))
        .put("messages", msgs)
        .toString()
}

/**
 * Holds only the type, the evidence id and the blob id.
 */
@Throws(JSONException::class)
fun minimalPhotoPayload(evidenceId: String, blobId: String): String =
    JSONObject()
        .put("type", "photo")
        .put("evidence_id", evidenceId)
        .put("blob_id", blobId)
        .toString()
