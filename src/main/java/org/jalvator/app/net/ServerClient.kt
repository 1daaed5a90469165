package org.jalvator.app.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jalvator.app.BuildConfig
import org.jalvator.app.business.CryptoTools
import org.jalvator.app.business.Native
import org.jalvator.app.city.LocationPrivacy
import org.jalvator.app.config.ServerConfig
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.Ed25519
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.transparency.TransparencyVerifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the JalvaTor backend.
 *
 * Authenticated endpoints carry an Ed25519 signature over the canonical request
 * (method, path, sorted query, timestamp, nonce and SHA-256 of the body):
 *   x-pseudonym, x-signature, x-timestamp, and x-nonce for non-GET requests.
 *
 * Release builds reject plain HTTP; redirects are never followed.
 */
object ServerClient {
    private const val NONCE_BYTES = 16
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor { chain ->
            if (!BuildConfig.DEBUG && !chain.request().url.isHttps) {
                throw IOException("Release builds require HTTPS")
            }
            chain.proceed(chain.request())
        }
        .addNetworkInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .removeHeader("Accept-Encoding")
                    .build()
            )
        }
        .build()
    private val secureRandom = SecureRandom()

    private const val MAX_RESPONSE_BYTES = 1_048_576L
    private const val MAX_MEDIA_RESPONSE_BYTES = 8_388_608L
    private const val MAX_TRANSPARENCY_RESPONSE_BYTES = 256L * 1024L

    fun isReachable(baseUrl: String): Boolean = try {
        val req = Request.Builder()
            .url(url(baseUrl, "/openapi.json"))
            .get().build()
        httpClient.newCall(req).execute().use { true }
    } catch (e: Throwable) {
        false
    }

    /** Tell the server this client is in the foreground. */
    fun reportForegroundActivity(baseUrl: String, mnemonic: String) {
        val path = "/activity/foreground"
        request("POST", url(baseUrl, path), ByteArray(0),
            signedHeaders(mnemonic, "POST", path, ByteArray(0)))
    }

    /** Register this identity. A 409 response means it is already registered. */
    fun register(baseUrl: String, mnemonic: String) {
        try { registerOnce(baseUrl, mnemonic) } catch (e: HttpException) { if (e.code != 409) throw e }
    }

    private fun registerOnce(baseUrl: String, mnemonic: String) {
        val seed = Bip39.entropyFromMnemonic(mnemonic)
        val authSeed = IdentityDerivation.ed25519Seed(mnemonic)
        val mailbox = Native.x25519Public(seed, IdentityDerivation.X25519_INFO.toByteArray(Charsets.US_ASCII))
            ?: throw IOException("X25519 derivation failed")
        val prekey0 = Native.x25519Public(seed, prekeyInfo(0)) ?: throw IOException("prekey derivation failed")
        val body = JSONObject()
            .put("pseudonym", IdentityDerivation.pseudonymHex(mnemonic))
            .put("x25519_public", CryptoTools.hex(mailbox))
            .put("ed25519_public", CryptoTools.hex(Ed25519.publicKey(authSeed)))
            .put("prekeys", JSONArray().put(JSONArray().put(0).put(CryptoTools.hex(prekey0))))
            .toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/register"), body, emptyMap(), contentType = "application/json")
    }

    /** Resolve a pseudonym to its published X25519 identity key, or null if unknown. */
    fun identityX25519(baseUrl: String, pseudonym: String): ByteArray? {
        val (code, body) = requestStatus("GET", url(baseUrl, "/identity/$pseudonym"), null, emptyMap())
        if (code !in 200..299) return null
        return CryptoTools.unhex(JSONObject(String(body, Charsets.UTF_8)).getString("x25519_public"))
    }

    private fun intMap(obj: JSONObject?): Map<String, Int> {
        if (obj == null) return emptyMap()
        val m = mutableMapOf<String, Int>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            m[k] = obj.optInt(k)
        }
        return m
    }

    private fun doubleMap(obj: JSONObject?): Map<String, Double> {
        if (obj == null) return emptyMap()
        val m = mutableMapOf<String, Double>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            m[k] = obj.optDouble(k)
        }
        return m
    }

    /** Score and star view for this identity, or null on a non-2xx response. */
    fun levelMe(baseUrl: String, mnemonic: String): LevelInfo? {
        val path = "/level/me"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val root = JSONObject(String(body, Charsets.UTF_8))
        return LevelInfo(
            score = root.optInt("score", 0),
            baseline = root.optInt("baseline", 0),
            min = root.optInt("min", -500),
            max = root.optInt("max", 1000),
            tier = root.optInt("tier", root.optInt("stars", 0)),
            stars = root.optInt("stars", 0),
            material = root.optString("material", "none"),
            weights = doubleMap(root.optJSONObject("weights")),
            decayDays = root.optInt("decay_days", 0),
            contributions = intMap(root.optJSONObject("contributions")),
            badge = root.optString("badge").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Upload ciphertext under [blobId] with a signed request. [matchOnly] adds
     * `match_only=true` to the request.
     */
    fun uploadMedia(
        baseUrl: String,
        mnemonic: String,
        blobId: ByteArray,
        ciphertext: ByteArray,
        matchOnly: Boolean = false,
    ) {
        val path = "/media/${CryptoTools.hex(blobId)}"
        // The query string is part of the signed target.
        val fullUrl = url(baseUrl, path) + if (matchOnly) "?match_only=true" else ""
        val signedTarget = path + if (matchOnly) "?match_only=true" else ""

        request("POST", fullUrl, ciphertext, signedHeaders(mnemonic, "POST", signedTarget, ciphertext))
    }

    fun downloadMedia(baseUrl: String, mnemonic: String, blobId: ByteArray): ByteArray {
        val path = "/media/${CryptoTools.hex(blobId)}"
        return request("GET", url(baseUrl, path), null, signedHeaders(mnemonic, "GET", path, ByteArray(0)), maxResponseBytes = MAX_MEDIA_RESPONSE_BYTES)
    }

    /** Delete a blob the caller no longer needs. */
    fun deleteMedia(baseUrl: String, mnemonic: String, blobId: ByteArray) {
        val path = "/media/${CryptoTools.hex(blobId)}"
        request("DELETE", url(baseUrl, path), null, signedHeaders(mnemonic, "DELETE", path, ByteArray(0)))
    }

    // --- encrypted user profiles ----------------------------------------
    /** Upload an opaque signed profile envelope for this authenticated identity. */
    fun putProfile(
        baseUrl: String,
        mnemonic: String,
        ciphertext: ByteArray,
        commitment: ByteArray,
        filled: Int,
        total: Int,
    ) {
        val body = JSONObject()
            .put("ciphertext", CryptoTools.hex(ciphertext))
            .put("commitment", CryptoTools.hex(commitment))
            .put("filled", filled)
            .put("total", total)
            .toString().toByteArray(Charsets.UTF_8)
        request("PUT", url(baseUrl, "/profile"), body, signedHeaders(mnemonic, "PUT", "/profile", body),
            contentType = "application/json")
    }

    /**
     * Fetch a profile envelope by pseudonym, or null if none is published.
     * Returns (ciphertext, commitment).
     */
    fun getProfile(baseUrl: String, mnemonic: String, owner: String): Pair<ByteArray, ByteArray>? {
        val path = "/profile/$owner"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        val ct = CryptoTools.unhex(o.getString("ciphertext"))
        val com = CryptoTools.unhex(o.getString("commitment"))
        return ct to com
    }

    /**
     * Store / fetch a **match-only** profile envelope: identical wire shape to
     * [putProfile]/[getProfile] but on the separate `profile/match` route.
     */
    fun putMatchProfile(
        baseUrl: String,
        mnemonic: String,
        ciphertext: ByteArray,
        commitment: ByteArray,
        filled: Int,
        total: Int,
    ) {
        val body = JSONObject()
            .put("ciphertext", CryptoTools.hex(ciphertext))
            .put("commitment", CryptoTools.hex(commitment))
            .put("filled", filled)
            .put("total", total)
            .toString().toByteArray(Charsets.UTF_8)
        val path = "/profile/match"
        request("PUT", url(baseUrl, path), body, signedHeaders(mnemonic, "PUT", path, body),
            contentType = "application/json")
    }

    /** Fetch a match-only profile; null if the server does not return it. */
    fun getMatchProfile(baseUrl: String, mnemonic: String, owner: String): Pair<ByteArray, ByteArray>? {
        val path = "/profile/match/$owner"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        return CryptoTools.unhex(o.getString("ciphertext")) to CryptoTools.unhex(o.getString("commitment"))
    }

    /** Store a pseudonymous reveal envelope for [recipient]. */
    fun putReveal(baseUrl: String, mnemonic: String, recipient: String, wrap: ByteArray) {
        val body = JSONObject()
            .put("recipient", recipient)
            .put("wrap", CryptoTools.hex(wrap))
            .toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/reveal"), body, signedHeaders(mnemonic, "POST", "/reveal", body),
            contentType = "application/json")
    }

    /** Fetch the authenticated requester's reveal envelope from [owner], or null. */
    fun getReveal(baseUrl: String, mnemonic: String, owner: String): ByteArray? {
        val path = "/reveal/$owner"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        return CryptoTools.unhex(JSONObject(String(body, Charsets.UTF_8)).getString("wrap"))
    }

    /** Store a match-only reveal envelope for [recipient]. */
    fun putMatchReveal(baseUrl: String, mnemonic: String, recipient: String, wrap: ByteArray) {
        val body = JSONObject()
            .put("recipient", recipient)
            .put("wrap", CryptoTools.hex(wrap))
            .toString().toByteArray(Charsets.UTF_8)
        val path = "/match-reveal"
        request("POST", url(baseUrl, path), body, signedHeaders(mnemonic, "POST", path, body),
            contentType = "application/json")
    }

    /** Fetch the authenticated requester's match-only reveal envelope, or null. */
    fun getMatchReveal(baseUrl: String, mnemonic: String, owner: String): ByteArray? {
        val path = "/match-reveal/$owner"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        return CryptoTools.unhex(JSONObject(String(body, Charsets.UTF_8)).getString("wrap"))
    }

    /**
     * Publish the caller's coarse location cell.
     *
     * The cell must be in canonical form; only the cell string is uploaded.
     */
    fun postLocation(baseUrl: String, mnemonic: String, cell: String) {
        require(LocationPrivacy.isCanonical(cell)) { "Invalid location cell" }
        val body = JSONObject().put("cell", cell).toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/location"), body, signedHeaders(mnemonic, "POST", "/location", body),
            contentType = "application/json")
    }

    /** Remove this identity's current coarse location cell from server matching. */
    fun withdrawLocation(baseUrl: String, mnemonic: String) {
        val path = "/location"
        request("DELETE", url(baseUrl, path), null,
            signedHeaders(mnemonic, "DELETE", path, ByteArray(0)))
    }

    /** Nearby candidates, optionally limited to [maxDistanceKm] (1..500). */
    fun matching(baseUrl: String, mnemonic: String, maxDistanceKm: Int? = null): List<Candidate> {
        require(maxDistanceKm == null || maxDistanceKm in 1..500)
        val suffix = if (maxDistanceKm == null) "" else "?max_distance_km=$maxDistanceKm"
        val path = "/matching$suffix"
        val body = request("GET", url(baseUrl, path), null, signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        val arr = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("candidates")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Candidate(
                o.getString("pseudonym"),
                o.getDouble("distance_km"),
                o.optInt("stars", 0),
                o.optInt("tier", o.optInt("stars", 0)),
                o.optString("material", "none"),
            )
        }
    }

    /** Express consent toward [target]; returns true once a mutual match exists. */
    fun postConsent(baseUrl: String, mnemonic: String, target: String): Boolean {
        val body = JSONObject().put("target", target).toString().toByteArray(Charsets.UTF_8)
        val resp = request("POST", url(baseUrl, "/consent"), body, signedHeaders(mnemonic, "POST", "/consent", body),
            contentType = "application/json")
        return JSONObject(String(resp, Charsets.UTF_8)).optBoolean("mutual", false)
    }

    /** Block [target]. */
    fun block(baseUrl: String, mnemonic: String, target: String) {
        val body = JSONObject().put("target", target).toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/block"), body, signedHeaders(mnemonic, "POST", "/block", body),
            contentType = "application/json")
    }

    /** Pseudonyms of every confirmed mutual match for the authenticated identity. */
    fun matches(baseUrl: String, mnemonic: String): List<String> {
        val path = "/matches"
        val body = request("GET", url(baseUrl, path), null, signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        val arr = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("matches")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /** Remove the match with [target]; returns whether the server removed one. */
    fun unmatch(baseUrl: String, mnemonic: String, target: String): Boolean {
        val body = JSONObject().put("target", target).toString().toByteArray(Charsets.UTF_8)
        val path = "/unmatch"
        val resp = request("POST", url(baseUrl, path), body, signedHeaders(mnemonic, "POST", path, body),
            contentType = "application/json")
        return JSONObject(String(resp, Charsets.UTF_8)).optBoolean("removed", false)
    }

    /**
     * Publish an opaque bundle blob (sent hex-encoded) under this identity's
     * pseudonym, which the server takes from the auth headers.
     */
    fun putBundle(baseUrl: String, mnemonic: String, bundle: ByteArray) {
        val body = JSONObject().put("bundle", CryptoTools.hex(bundle)).toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/bundle"), body, signedHeaders(mnemonic, "POST", "/bundle", body),
            contentType = "application/json")
    }

    /** Fetch the opaque bundle blob for [owner], or null if none is published. */
    fun getBundle(baseUrl: String, mnemonic: String, owner: String): ByteArray? {
        val path = "/bundle/$owner"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null, signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        return CryptoTools.unhex(o.getString("bundle"))
    }

    /** Store opaque ciphertext for [recipient] on the server. */
    fun sendMessage(baseUrl: String, mnemonic: String, recipient: String, ciphertext: ByteArray) {
        val body = JSONObject()
            .put("recipient", recipient)
            .put("ciphertext", CryptoTools.hex(ciphertext))
            .toString().toByteArray(Charsets.UTF_8)
        request("POST", url(baseUrl, "/messages"), body, signedHeaders(mnemonic, "POST", "/messages", body),
            contentType = "application/json")
    }

    /** Fetch this identity's queued ciphertext batch. */
    fun fetchMessages(baseUrl: String, mnemonic: String): List<RelayMessage> {
        val path = "/messages"
        val body = request("GET", url(baseUrl, path), null, signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        val arr = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("messages")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            RelayMessage(
                messageId = o.getString("message_id"),
                sender = o.getString("sender"),
                ciphertext = CryptoTools.unhex(o.getString("ciphertext")),
                createdAt = o.getLong("created_at"),
            )
        }
    }

    /** Acknowledge exactly these message ids. Returns the count acknowledged. */
    fun ackMessages(baseUrl: String, mnemonic: String, messageIds: List<String>): Int {
        if (messageIds.isEmpty()) return 0
        val body = JSONObject().put("message_ids", JSONArray(messageIds)).toString().toByteArray(Charsets.UTF_8)
        val resp = request("POST", url(baseUrl, "/messages/ack"), body,
            signedHeaders(mnemonic, "POST", "/messages/ack", body), contentType = "application/json")
        return JSONObject(String(resp, Charsets.UTF_8)).optInt("acknowledged", 0)
    }

    // --- GDPR / Art. 9 compliance ---------------------------------------

    /** Request deletion of this account. */
    fun requestAccountDeletion(baseUrl: String, mnemonic: String) {
        val body = ByteArray(0)
        request(
            "POST",
            url(baseUrl, "/delete/request"),
            body,
            signedHeaders(mnemonic, "POST", "/delete/request", body),
            contentType = "application/json",
        )
    }


    /**
     * Record the caller's explicit (GDPR Art. 9) consent to handle special-category data at
     * [version]. Returns true on success.
     */
    fun recordArt9Consent(baseUrl: String, mnemonic: String, version: String): Boolean {
        val payload = JSONObject().put("version", version)
        return signedJson(baseUrl, mnemonic, "POST", "/consent/art9", payload).first in 200..299
    }

    // --- Native FOSS moderation networking ------------------------------

    /** The caller's moderation eligibility as reported by the server, or null. */
    fun moderationStatus(baseUrl: String, mnemonic: String): ModerationStatus? {
        val (code, body) = requestStatus("GET", url(baseUrl, "/moderation/status"), null,
            signedHeaders(mnemonic, "GET", "/moderation/status", ByteArray(0)))
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        return ModerationStatus(
            eligible = o.optBoolean("eligible", false),
            level = o.optInt("level", 0),
            threshold = o.optInt("threshold", 50),
            ageDays = o.optInt("age_days", 0),
            minAgeDays = o.optInt("min_age_days", 14),
        )
    }

    /** Open case ids the server offers the caller for review. */
    fun moderationTasks(baseUrl: String, mnemonic: String): List<String>? {
        val (code, body) = requestStatus("GET", url(baseUrl, "/moderation/tasks"), null,
            signedHeaders(mnemonic, "GET", "/moderation/tasks", ByteArray(0)))
        if (code !in 200..299) return null
        val arr = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("tasks")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /** Draw this reviewer onto a case's panel. Returns true on success. */
    fun moderationAssign(baseUrl: String, mnemonic: String, evidenceId: String): Boolean {
        val payload = JSONObject().put("evidence_id", evidenceId)
        return signedJson(baseUrl, mnemonic, "POST", "/moderation/assign", payload).first in 200..299
    }

    /** Submit a verdict with its [decision] and [rationale]. Returns true on success. */
    fun moderationVote(
        baseUrl: String,
        mnemonic: String,
        evidenceId: String,
        decision: String,
        rationale: String,
    ): Boolean {
        val payload = JSONObject()
            .put("evidence_id", evidenceId)
            .put("decision", decision)
            .put("rationale", rationale)
        return signedJson(baseUrl, mnemonic, "POST", "/moderation/vote", payload).first in 200..299
    }

    /**
     * File a signed report against [targetPseudonymHex]. Blank [note] and
     * [evidencePackage] are left out. Returns true on success.
     */
    fun reportUser(
        baseUrl: String,
        mnemonic: String,
        targetPseudonymHex: String,
        evidenceId: String,
        category: String,
        note: String? = null,
        evidencePackage: String? = null,
    ): Boolean {
        val payload = JSONObject()
            .put("target", targetPseudonymHex)
            .put("evidence_id", evidenceId)
            .put("category", category)
        if (!note.isNullOrBlank()) payload.put("note", note)
        if (!evidencePackage.isNullOrBlank()) payload.put("evidence_package", evidencePackage)
        return signedJson(baseUrl, mnemonic, "POST", "/report", payload).first in 200..299
    }

    /** Publish one evidence-bound report-decryption ephemeral key slot. */
    fun putModerationReportEphemeralKey(
        baseUrl: String,
        mnemonic: String,
        evidenceId: String,
        keyId: String,
        ephemeralPubkey: String,
    ): Boolean {
        val payload = JSONObject().put("key_id", keyId).put("ephemeral_pubkey", ephemeralPubkey)
        val path = "/moderation/report-ephemeral-key/$evidenceId"
        return signedJson(baseUrl, mnemonic, "PUT", path, payload).first in 200..299
    }

    /** Fetch the published evidence-bound report-decryption key slots. */
    fun getModerationReportEphemeralKeys(
        baseUrl: String,
        mnemonic: String,
        evidenceId: String,
    ): List<ModerationEphemeralKey>? {
        val path = "/moderation/report-ephemeral-keys/$evidenceId"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val arr = JSONObject(String(body, Charsets.UTF_8)).optJSONArray("keys") ?: JSONArray()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ModerationEphemeralKey(o.getString("key_id"), o.getString("ephemeral_pubkey"))
        }
    }

    /** Submit one wrapped report-decryption capability. */
    fun putModerationReportWrappedKey(
        baseUrl: String,
        mnemonic: String,
        evidenceId: String,
        keyId: String,
        wrappedKey: String,
    ): Boolean {
        val payload = JSONObject().put("key_id", keyId).put("wrapped_key", wrappedKey)
        val path = "/moderation/report-wrapped-key/$evidenceId"
        return signedJson(baseUrl, mnemonic, "PUT", path, payload).first in 200..299
    }

    /** Fetch the client-wrapped report-decryption capability for this reviewer, or null. */
    fun getModerationReportWrappedKey(
        baseUrl: String,
        mnemonic: String,
        evidenceId: String,
    ): ModerationWrappedKey? {
        val path = "/moderation/report-wrapped-key/$evidenceId"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        return ModerationWrappedKey(
            keyId = o.getString("key_id"),
            ephemeralPubkey = o.getString("ephemeral_pubkey"),
            wrappedKey = o.getString("wrapped_key"),
        )
    }

    /**
     * Fetch the opaque evidence package stored for a report. Returns the package
     * string, or null on a non-2xx response or when none is present.
     */
    fun getModerationReportPackage(baseUrl: String, mnemonic: String, evidenceId: String): String? {
        val path = "/moderation/report-package/$evidenceId"
        val (code, body) = requestStatus("GET", url(baseUrl, path), null,
            signedHeaders(mnemonic, "GET", path, ByteArray(0)))
        if (code !in 200..299) return null
        return JSONObject(String(body, Charsets.UTF_8)).optString("evidence_package", null)
    }

    /** Signed small-JSON helper: returns HTTP status code and response body. */
    private fun signedJson(
        baseUrl: String,
        mnemonic: String,
        method: String,
        path: String,
        payload: JSONObject,
    ): Pair<Int, ByteArray> {
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        return requestStatus(method, url(baseUrl, path), body,
            signedHeaders(mnemonic, method, path, body), contentType = "application/json")
    }

    // --- public transparency log --------------------------------------

    fun transparencyHead(baseUrl: String): TransparencyHead? {
        val (code, body) = requestStatus(
            "GET", url(baseUrl, "/transparency/head"), null, emptyMap(),
            maxResponseBytes = MAX_TRANSPARENCY_RESPONSE_BYTES,
        )
        if (code !in 200..299) return null
        val o = JSONObject(String(body, Charsets.UTF_8))
        return TransparencyHead(
            treeSize = o.getInt("tree_size"),
            rootHash = CryptoTools.unhex(o.getString("root_hash")),
            timestamp = o.getLong("timestamp"),
            signature = CryptoTools.unhex(o.getString("signature")),
            publicKey = CryptoTools.unhex(o.getString("log_public_key")),
        )
    }

    fun transparencyIdentity(baseUrl: String, pseudonym: String): TransparencyRecord? =
        transparencyRecord("$baseUrl/transparency/identity/$pseudonym")

    fun transparencyBundle(baseUrl: String, pseudonym: String): TransparencyRecord? =
        transparencyRecord("$baseUrl/transparency/bundle/$pseudonym")

    fun transparencyConsistency(baseUrl: String, first: Int, second: Int): ConsistencyProof? {
        val address = "${baseUrl.trimEnd(*charArrayOf())}/transparency/consistency?first=$first&second=$second"
        val (code, body) = requestStatus(
            "GET", address, null, emptyMap(),
            maxResponseBytes = MAX_TRANSPARENCY_RESPONSE_BYTES,
        )
        if (code !in 200..299) return null
        val root = JSONObject(String(body, Charsets.UTF_8))
        val array = root.getJSONArray("leaf_hashes")
        return ConsistencyProof(
            firstSize = root.getInt("first_size"),
            firstRoot = CryptoTools.unhex(root.getString("first_root")),
            secondSize = root.getInt("second_size"),
            secondRoot = CryptoTools.unhex(root.getString("second_root")),
            leafHashes = (0 until array.length()).map { CryptoTools.unhex(array.getString(it)) },
        )
    }

    private fun transparencyRecord(address: String): TransparencyRecord? {
        val (code, body) = requestStatus(
            "GET", address, null, emptyMap(),
            maxResponseBytes = MAX_TRANSPARENCY_RESPONSE_BYTES,
        )
        if (code !in 200..299) return null
        val root = JSONObject(String(body, Charsets.UTF_8))
        val proofArray = root.getJSONArray("proof")
        val proof = (0 until proofArray.length()).map { index ->
            val item = proofArray.getJSONObject(index)
            TransparencyVerifier.ProofStep(
                left = item.getString("side") == "left",
                hash = CryptoTools.unhex(item.getString("hash")),
            )
        }
        return TransparencyRecord(
            entryHash = CryptoTools.unhex(root.getJSONObject("entry").getString("hash")),
            body = CryptoTools.unhex(root.getString("body")),
            proof = proof,
        )
    }

    // --- auth ------------------------------------------------------------

    internal fun signedHeaders(mnemonic: String, method: String, path: String, body: ByteArray): Map<String, String> {
        val ts = (System.currentTimeMillis() / 1000).toString()
        val normalizedMethod = method.uppercase(Locale.ROOT)
        val nonce = if (normalizedMethod == "GET") "" else newNonce()
        val payload = signingPayload(method, path, ts, nonce, body)
        val sig = Ed25519.sign(IdentityDerivation.ed25519Seed(mnemonic), payload)
        val headers = mutableMapOf(
            "x-pseudonym" to IdentityDerivation.pseudonymHex(mnemonic),
            "x-signature" to CryptoTools.hex(sig),
            "x-timestamp" to ts,
        )
        if (nonce.isNotEmpty()) headers["x-nonce"] = nonce
        return headers
    }

    internal fun signingPayload(method: String, path: String, timestamp: String, nonce: String, body: ByteArray): ByteArray {
        val bodyDigest = CryptoTools.hex(MessageDigest.getInstance("SHA-256").digest(body))
        val parts = path.split("?", limit = 2)
        val canonicalQuery = canonicalQuery(parts.getOrElse(1) { "" })
        return (
            "AUTH_V3\n" + method + "\n" + parts[0] + "\n" +
                canonicalQuery + "\n" + timestamp + "\n" + nonce + "\n" + bodyDigest
            ).toByteArray(Charsets.UTF_8)
    }

    internal fun canonicalQuery(query: String): String {
        if (query.isEmpty()) return ""
        val pairs = query.split(*charArrayOf()).filter { it.isNotEmpty() }.map {
            val parts = it.split(*charArrayOf(), limit = 2)
            decodeComponent(parts[0]) to decodeComponent(parts.getOrElse(1) { "" })
        }
        require(pairs.map { it.first }.distinct().size == pairs.size) { "duplicate query key" }
        return pairs.map { (key, value) -> encodeComponent(key) to encodeComponent(value) }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { "${it.first}=${it.second}" }
    }

    private fun decodeComponent(value: String): String {
        val output = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            when (value[index]) {
                '%' -> {
                    require(index + 2 < value.length && value.substring(index + 1, index + 3)
                        .all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                        "invalid percent escape"
                    }
                    output.write(value.substring(index + 1, index + 3).toInt(16))
                    index += 3
                }
                '+' -> {
                    output.write(' '.code)
                    index += 1
                }
                else -> {
                    val codePoint = value.codePointAt(index)
                    require(codePoint !in 0xD800..0xDFFF) { "invalid Unicode" }
                    val chars = Character.toChars(codePoint)
                    output.write(String(chars).toByteArray(Charsets.UTF_8))
                    index += Character.charCount(codePoint)
                }
            }
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString()
        } catch (error: CharacterCodingException) {
            throw IllegalArgumentException("invalid UTF-8 query", error)
        }
    }

    private fun encodeComponent(value: String): String =
        URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("*", "")
            .replace("", "~")

    private fun newNonce(): String {
        val bytes = ByteArray(NONCE_BYTES)
        secureRandom.nextBytes(bytes)
        return CryptoTools.hex(bytes)
    }

    // --- http core -------------------------------------------------------

    private fun request(
        method: String,
        address: String,
        body: ByteArray?,
        extraHeaders: Map<String, String>,
        contentType: String = "application/octet-stream",
        maxResponseBytes: Long = MAX_RESPONSE_BYTES,
    ): ByteArray {
        val (code, resp) = requestStatus(method, address, body, extraHeaders, contentType, maxResponseBytes)
        if (code !in 200..299) {
            val detail = String(resp, Charsets.UTF_8).take(200)
            throw HttpException(code, "HTTP $code: $detail")
        }
        return resp
    }

    private fun requestStatus(
        method: String,
        address: String,
        body: ByteArray?,
        extraHeaders: Map<String, String>,
        contentType: String = "application/octet-stream",
        maxResponseBytes: Long = MAX_RESPONSE_BYTES,
    ): Pair<Int, ByteArray> {
        val builder = Request.Builder().url(address)
        for ((k, v) in extraHeaders) builder.header(k, v)
        val requestBody = body?.toRequestBody(contentType.toMediaTypeOrNull())
        builder.method(method.uppercase(Locale.ROOT), requestBody)
        httpClient.newCall(builder.build()).execute().use { response ->
            val code = response.code
            val declaredLength = response.body?.contentLength() ?: 0L
            if (declaredLength > maxResponseBytes) {
                throw HttpException(code, "response too large: $declaredLength > $maxResponseBytes")
            }
            val bytes = response.body?.byteStream()?.use {
                readCapped(it, maxResponseBytes)
            } ?: ByteArray(0)
            return Pair(code, bytes)
        }
    }

    private fun readCapped(stream: InputStream, cap: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            total += n
            if (total > cap) throw HttpException(-1, "response exceeds $cap bytes")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun url(baseUrl: String, path: String): String {
        if (!ServerConfig.isAllowed(baseUrl)) throw IOException("Invalid server address")
        return baseUrl.trim().trimEnd(*charArrayOf()) + path
    }

    // --- prekey id encoding: info prefix followed by the big-endian id ----

    private fun prekeyInfo(id: Int): ByteArray =
        "".toByteArray(Charsets.US_ASCII) + ByteBuffer.allocate(4).putInt(id).array()

    private const val X25519_INFO = ""
    private const val PREKEY_INFO = ""
}
