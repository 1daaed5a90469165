/*
 * Native "business" library behind org.jalvator.app.business.Native. Every primitive comes from
 * libsodium: X25519 (crypto_scalarmult), XChaCha20-Poly1305 IETF AEAD, BLAKE2b
 * (crypto_generichash), Ed25519 (crypto_sign), HMAC-SHA256 (for the HKDF that mirrors the Kotlin
 * derivations) and SHA-256. Every entry point fails closed: a nullable result is NULL, a Boolean is
 * false, a handle is 0, and a non-null array result is an empty array, on any bad input.
 *
 * Formats (all integers big-endian):
 *   media envelope  'M''E''D' 0x01 | key 32 | nonce 24 | blob id 16 | AEAD(u16 mime len | mime | data)
 *                   with AAD = media label || blob id
 *   seal            nonce 24 | AEAD(plaintext), AAD = caller's aad
 *   key wrap        0x01 | ephemeral X25519 public 32 | nonce 24 | AEAD(key), AAD = first 33 bytes;
 *                   AEAD key = BLAKE2b-256(label || DH || ephemeral pub || recipient pub || u32 len || context)
 *   engine bundle   0x01 | Ed25519 identity pub 32 | registration id u32 | prekey id u32 |
 *                   prekey X25519 pub 32 | Ed25519 signature 64 over (label || first 73 bytes)
 *   engine message  0x01 | sender Ed25519 identity pub 32 | recipient prekey id u32 |
 *                   ephemeral X25519 pub 32 | counter u64 | nonce 24 | AEAD(plaintext), AAD = first 101 bytes;
 *                   AEAD key = BLAKE2b-256(label || DH(IKs,SPKr) || DH(EK,IKr) || DH(EK,SPKr) || IKs || IKr || SPKr)
 *   engine state    'E''2''S' 0x01 | registration id u32 | u8 name len | name | identity seed 32 |
 *                   prekey id u32 | prekey secret 32 | u32 session count | sessions | BLAKE2b-128 checksum;
 *                   session = u8 remote len | remote | Ed25519 pub 32 | registration id u32 |
 *                   prekey id u32 | prekey pub 32 | send counter u64
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sodium.h>

#define NS "772797e1-5952-4450-b3cb-40fc01280596/"

static const char LABEL_PSEUDONYM[] = NS "pseudonym/v1";
static const char LABEL_MATCH_KEY[] = NS "match-key/v1";
static const char LABEL_PROFILE_KEY[] = NS "profile-key/v1";
static const char LABEL_MEDIA[] = NS "media/v1";
static const char LABEL_WRAP[] = NS "key-wrap/v1";
static const char LABEL_BUNDLE[] = NS "e2ee-bundle/v1";
static const char LABEL_MESSAGE[] = NS "e2ee-message/v1";
static const char LABEL_STATE[] = NS "e2ee-state/v1";

#define KEY_BYTES 32
#define AEAD_NONCE crypto_aead_xchacha20poly1305_ietf_NPUBBYTES /* 24 */
#define AEAD_TAG crypto_aead_xchacha20poly1305_ietf_ABYTES      /* 16 */

#define MAX_DATA (64u * 1024u * 1024u)
#define MAX_MIME 255u
#define MAX_WRAPPED_KEY 4096u
#define MAX_CONTEXT 4096u
#define MAX_NAME 255u
#define MAX_SESSIONS 100000u

#define MEDIA_PREFIX_LEN 4
#define MEDIA_BLOB_ID 16
#define MEDIA_HEADER (MEDIA_PREFIX_LEN + KEY_BYTES + AEAD_NONCE + MEDIA_BLOB_ID) /* 76 */
static const uint8_t MEDIA_PREFIX[MEDIA_PREFIX_LEN] = {'M', 'E', 'D', 0x01};

#define WRAP_VERSION 0x01
#define WRAP_HEADER (1 + 32)
#define WRAP_OVERHEAD (WRAP_HEADER + AEAD_NONCE + AEAD_TAG)

#define BUNDLE_VERSION 0x01
#define BUNDLE_SIGNED 73
#define BUNDLE_LEN (BUNDLE_SIGNED + crypto_sign_BYTES) /* 137 */

#define MSG_VERSION 0x01
#define MSG_HEADER 101
#define MSG_OVERHEAD (MSG_HEADER + AEAD_TAG)

static const uint8_t STATE_MAGIC[4] = {'E', '2', 'S', 0x01};
#define STATE_CHECKSUM 16

static int g_ready = 0;

/* ---------------------------------------------------------------- helpers */

static void put_u32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t)(v >> 24); p[1] = (uint8_t)(v >> 16); p[2] = (uint8_t)(v >> 8); p[3] = (uint8_t)v;
}

static uint32_t get_u32(const uint8_t *p) {
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | (uint32_t)p[3];
}

static void put_u64(uint8_t *p, uint64_t v) {
    put_u32(p, (uint32_t)(v >> 32)); put_u32(p + 4, (uint32_t)v);
}

static uint64_t get_u64(const uint8_t *p) {
    return ((uint64_t)get_u32(p) << 32) | (uint64_t)get_u32(p + 4);
}

/* Copies a Java byte array into a fresh malloc'ed buffer (at least one byte allocated). */
static uint8_t *copy_bytes(JNIEnv *env, jbyteArray arr, size_t *len) {
    if (arr == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    if (n < 0) return NULL;
    uint8_t *buf = malloc((size_t)n + 1);
    if (buf == NULL) return NULL;
    if (n > 0) (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
    if ((*env)->ExceptionCheck(env)) { free(buf); return NULL; }
    *len = (size_t)n;
    return buf;
}

/* Zeroes and frees a buffer of the given length. */
static void wipe_free(uint8_t *buf, size_t len) {
    if (buf == NULL) return;
    sodium_memzero(buf, len);
    free(buf);
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *buf, size_t len) {
    if (len > 0x7fffffffu) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
    if (out == NULL) return NULL;
    if (len > 0) (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)buf);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return out;
}

/* Copies a Java string's modified UTF-8 bytes into a malloc'ed NUL-terminated buffer. */
static char *copy_string(JNIEnv *env, jstring s, size_t *len) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return NULL;
    size_t n = strlen(chars);
    char *out = malloc(n + 1);
    if (out != NULL) { memcpy(out, chars, n + 1); *len = n; }
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

/*
 * RFC 5869 HKDF-SHA256 with an all-zero 32-byte salt and a 32-byte output, the same derivation
 * as the Kotlin hkdfSha256 helpers (IdentityDerivation, ReportEvidence).
 */
static void hkdf_sha256_32(uint8_t out[32], const uint8_t *ikm, size_t ikm_len,
                           const uint8_t *info, size_t info_len) {
    uint8_t salt[32] = {0};
    uint8_t prk[crypto_auth_hmacsha256_BYTES];
    uint8_t counter = 1;
    crypto_auth_hmacsha256_state st;
    crypto_auth_hmacsha256_init(&st, salt, sizeof salt);
    crypto_auth_hmacsha256_update(&st, ikm, ikm_len);
    crypto_auth_hmacsha256_final(&st, prk);
    crypto_auth_hmacsha256_init(&st, prk, sizeof prk);
    crypto_auth_hmacsha256_update(&st, info, info_len);
    crypto_auth_hmacsha256_update(&st, &counter, 1);
    crypto_auth_hmacsha256_final(&st, out);
    sodium_memzero(prk, sizeof prk);
    sodium_memzero(&st, sizeof st);
}

/* ---------------------------------------------------------------- load */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    g_ready = sodium_init() >= 0;
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- scoring */

/*
 * Score in [0, 100]: half from the level (clamped to the server's -500..1000 range, mapped to
 * 0..1), half from the distance (1 at 0 km, 0.5 at 5 km, falling towards 0). Non-finite or negative
 * distances score 0.
 */
JNIEXPORT jdouble JNICALL
Java_org_jalvator_app_business_Native_computeMatchScore(JNIEnv *env, jclass cls, jint level, jdouble distanceKm) {
    (void)env; (void)cls;
    if (!(distanceKm >= 0.0) || distanceKm > 1.0e9) return 0.0; /* also rejects NaN */
    double l = (double)level;
    if (l < -500.0) l = -500.0;
    if (l > 1000.0) l = 1000.0;
    double level_part = (l + 500.0) / 1500.0;
    double distance_part = 1.0 / (1.0 + distanceKm / 5.0);
    return 100.0 * (0.5 * level_part + 0.5 * distance_part);
}

/* ---------------------------------------------------------------- key derivation */

/*
 * The match key and pseudonym use the same HKDF-SHA256 and labels as IdentityDerivation, so
 * Native.deriveMatchKey(entropy) == IdentityDerivation.matchKey(mnemonic) and likewise for the
 * pseudonym. The profile key uses its own label. An empty array is returned on bad input.
 */
static jbyteArray derive_labelled(JNIEnv *env, jbyteArray seed, const char *label) {
    size_t len = 0;
    uint8_t out[32];
    if (!g_ready) return new_bytes(env, NULL, 0);
    uint8_t *s = copy_bytes(env, seed, &len);
    if (s == NULL || len == 0) { free(s); return new_bytes(env, NULL, 0); }
    hkdf_sha256_32(out, s, len, (const uint8_t *)label, strlen(label));
    wipe_free(s, len);
    jbyteArray r = new_bytes(env, out, sizeof out);
    sodium_memzero(out, sizeof out);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_deriveMatchKey(JNIEnv *env, jclass cls, jbyteArray seed) {
    (void)cls;
    return derive_labelled(env, seed, LABEL_MATCH_KEY);
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_deriveProfileKey(JNIEnv *env, jclass cls, jbyteArray seed) {
    (void)cls;
    return derive_labelled(env, seed, LABEL_PROFILE_KEY);
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_derivePseudonym(JNIEnv *env, jclass cls, jbyteArray seed) {
    (void)cls;
    return derive_labelled(env, seed, LABEL_PSEUDONYM);
}

/* ---------------------------------------------------------------- media */

static void media_aad(uint8_t *aad, const uint8_t blob_id[MEDIA_BLOB_ID]) {
    memcpy(aad, LABEL_MEDIA, sizeof LABEL_MEDIA - 1);
    memcpy(aad + sizeof LABEL_MEDIA - 1, blob_id, MEDIA_BLOB_ID);
}
#define MEDIA_AAD_LEN (sizeof LABEL_MEDIA - 1 + MEDIA_BLOB_ID)

/* Builds a fresh envelope; returns a malloc'ed buffer or NULL. */
static uint8_t *media_encrypt(const uint8_t *data, size_t data_len, const uint8_t *mime, size_t mime_len,
                              size_t *out_len) {
    if (data_len > MAX_DATA || mime_len > MAX_MIME) return NULL;
    size_t pt_len = 2 + mime_len + data_len;
    size_t total = MEDIA_HEADER + pt_len + AEAD_TAG;
    uint8_t *pt = malloc(pt_len);
    uint8_t *out = malloc(total);
    if (pt == NULL || out == NULL) { free(pt); free(out); return NULL; }
    pt[0] = (uint8_t)(mime_len >> 8); pt[1] = (uint8_t)mime_len;
    if (mime_len) memcpy(pt + 2, mime, mime_len);
    if (data_len) memcpy(pt + 2 + mime_len, data, data_len);
    uint8_t *key = out + MEDIA_PREFIX_LEN, *nonce = key + KEY_BYTES, *blob = nonce + AEAD_NONCE;
    memcpy(out, MEDIA_PREFIX, MEDIA_PREFIX_LEN);
    crypto_aead_xchacha20poly1305_ietf_keygen(key);
    randombytes_buf(nonce, AEAD_NONCE);
    randombytes_buf(blob, MEDIA_BLOB_ID);
    uint8_t aad[MEDIA_AAD_LEN];
    media_aad(aad, blob);
    unsigned long long clen = 0;
    crypto_aead_xchacha20poly1305_ietf_encrypt(out + MEDIA_HEADER, &clen, pt, pt_len, aad, sizeof aad,
                                               NULL, nonce, key);
    wipe_free(pt, pt_len);
    *out_len = MEDIA_HEADER + (size_t)clen;
    return out;
}

/* Decrypts and strips the mime header; returns a malloc'ed data buffer or NULL. */
static uint8_t *media_decrypt(const uint8_t *ct, size_t ct_len, const uint8_t *key, const uint8_t *nonce,
                              const uint8_t *blob, size_t *out_len) {
    if (ct_len < AEAD_TAG + 2 || ct_len > MAX_DATA + MAX_MIME + 2 + AEAD_TAG) return NULL;
    size_t pt_cap = ct_len - AEAD_TAG;
    uint8_t *pt = malloc(pt_cap);
    if (pt == NULL) return NULL;
    uint8_t aad[MEDIA_AAD_LEN];
    media_aad(aad, blob);
    unsigned long long plen = 0;
    if (crypto_aead_xchacha20poly1305_ietf_decrypt(pt, &plen, NULL, ct, ct_len, aad, sizeof aad, nonce, key) != 0) {
        free(pt);
        return NULL;
    }
    size_t mime_len = ((size_t)pt[0] << 8) | pt[1];
    if (mime_len > MAX_MIME || 2 + mime_len > (size_t)plen) { wipe_free(pt, pt_cap); return NULL; }
    size_t data_len = (size_t)plen - 2 - mime_len;
    uint8_t *data = malloc(data_len + 1);
    if (data == NULL) { wipe_free(pt, pt_cap); return NULL; }
    memcpy(data, pt + 2 + mime_len, data_len);
    wipe_free(pt, pt_cap);
    *out_len = data_len;
    return data;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_mediaEncrypt(JNIEnv *env, jclass cls, jbyteArray data, jstring mime) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t dlen = 0, mlen = 0, olen = 0;
    uint8_t *d = copy_bytes(env, data, &dlen);
    char *m = copy_string(env, mime, &mlen);
    uint8_t *out = NULL;
    if (d != NULL && m != NULL) out = media_encrypt(d, dlen, (const uint8_t *)m, mlen, &olen);
    wipe_free(d, dlen);
    free(m);
    if (out == NULL) return NULL;
    jbyteArray r = new_bytes(env, out, olen);
    wipe_free(out, olen);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_mediaDecryptParts(JNIEnv *env, jclass cls, jbyteArray ciphertext,
                                                        jbyteArray key, jbyteArray nonce, jbyteArray blobId) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t clen = 0, klen = 0, nlen = 0, blen = 0, olen = 0;
    uint8_t *c = copy_bytes(env, ciphertext, &clen);
    uint8_t *k = copy_bytes(env, key, &klen);
    uint8_t *n = copy_bytes(env, nonce, &nlen);
    uint8_t *b = copy_bytes(env, blobId, &blen);
    uint8_t *out = NULL;
    if (c && k && n && b && klen == KEY_BYTES && nlen == AEAD_NONCE && blen == MEDIA_BLOB_ID)
        out = media_decrypt(c, clen, k, n, b, &olen);
    free(c); wipe_free(k, klen); free(n); free(b);
    if (out == NULL) return NULL;
    jbyteArray r = new_bytes(env, out, olen);
    wipe_free(out, olen);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_mediaDecrypt(JNIEnv *env, jclass cls, jbyteArray envelope) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t elen = 0, olen = 0;
    uint8_t *e = copy_bytes(env, envelope, &elen);
    uint8_t *out = NULL;
    if (e != NULL && elen > MEDIA_HEADER && memcmp(e, MEDIA_PREFIX, MEDIA_PREFIX_LEN) == 0) {
        const uint8_t *k = e + MEDIA_PREFIX_LEN, *n = k + KEY_BYTES, *b = n + AEAD_NONCE;
        out = media_decrypt(e + MEDIA_HEADER, elen - MEDIA_HEADER, k, n, b, &olen);
    }
    wipe_free(e, elen);
    if (out == NULL) return NULL;
    jbyteArray r = new_bytes(env, out, olen);
    wipe_free(out, olen);
    return r;
}

JNIEXPORT jboolean JNICALL
Java_org_jalvator_app_business_Native_mediaSelfTest(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    if (!g_ready) return JNI_FALSE;
    static const uint8_t data[] = "media self-test payload";
    static const uint8_t mime[] = "image/jpeg";
    size_t elen = 0, dlen = 0, dlen2 = 0;
    int ok = 0;
    uint8_t *e = media_encrypt(data, sizeof data, mime, sizeof mime - 1, &elen);
    uint8_t *e2 = media_encrypt(data, sizeof data, mime, sizeof mime - 1, &dlen2);
    if (e != NULL && e2 != NULL && elen > MEDIA_HEADER && elen == dlen2 && memcmp(e, e2, elen) != 0) {
        const uint8_t *k = e + MEDIA_PREFIX_LEN, *n = k + KEY_BYTES, *b = n + AEAD_NONCE;
        uint8_t *d = media_decrypt(e + MEDIA_HEADER, elen - MEDIA_HEADER, k, n, b, &dlen);
        ok = d != NULL && dlen == sizeof data && memcmp(d, data, dlen) == 0;
        free(d);
        /* A different blob id (the AAD) must be refused. */
        uint8_t other[MEDIA_BLOB_ID];
        memcpy(other, b, MEDIA_BLOB_ID);
        other[0] ^= 1;
        d = media_decrypt(e + MEDIA_HEADER, elen - MEDIA_HEADER, k, n, other, &dlen);
        if (d != NULL) { ok = 0; free(d); }
        /* A flipped ciphertext byte must be refused. */
        e[elen - 1] ^= 1;
        d = media_decrypt(e + MEDIA_HEADER, elen - MEDIA_HEADER, k, n, b, &dlen);
        if (d != NULL) { ok = 0; free(d); }
    }
    wipe_free(e, elen);
    wipe_free(e2, dlen2);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- seal / open */

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_seal(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray plaintext,
                                           jbyteArray aad) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t klen = 0, plen = 0, alen = 0, olen = 0;
    uint8_t *k = copy_bytes(env, key, &klen);
    uint8_t *p = copy_bytes(env, plaintext, &plen);
    uint8_t *a = copy_bytes(env, aad, &alen);
    uint8_t *out = NULL;
    if (k && p && a && klen == KEY_BYTES && plen <= MAX_DATA) {
        olen = AEAD_NONCE + plen + AEAD_TAG;
        out = malloc(olen);
        if (out != NULL) {
            unsigned long long clen = 0;
            randombytes_buf(out, AEAD_NONCE);
            crypto_aead_xchacha20poly1305_ietf_encrypt(out + AEAD_NONCE, &clen, p, plen, a, alen, NULL, out, k);
        }
    }
    wipe_free(k, klen); wipe_free(p, plen); free(a);
    if (out == NULL) return NULL;
    jbyteArray r = new_bytes(env, out, olen);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_open(JNIEnv *env, jclass cls, jbyteArray blob, jbyteArray key,
                                           jbyteArray aad) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t blen = 0, klen = 0, alen = 0, plen = 0;
    uint8_t *b = copy_bytes(env, blob, &blen);
    uint8_t *k = copy_bytes(env, key, &klen);
    uint8_t *a = copy_bytes(env, aad, &alen);
    uint8_t *out = NULL;
    int ok = 0;
    if (b && k && a && klen == KEY_BYTES && blen >= AEAD_NONCE + AEAD_TAG) {
        plen = blen - AEAD_NONCE - AEAD_TAG;
        out = malloc(plen + 1);
        unsigned long long got = 0;
        ok = out != NULL && crypto_aead_xchacha20poly1305_ietf_decrypt(
                 out, &got, NULL, b + AEAD_NONCE, blen - AEAD_NONCE, a, alen, b, k) == 0;
    }
    free(b); wipe_free(k, klen); free(a);
    jbyteArray r = ok ? new_bytes(env, out, plen) : NULL;
    if (out != NULL) wipe_free(out, plen + 1);
    return r;
}

/* ---------------------------------------------------------------- X25519 and key wrapping */

/*
 * The private scalar is HKDF-SHA256(seed, info) with a zero salt, exactly as the Kotlin code
 * derives IdentityDerivation.x25519Scalar (seed = BIP39 entropy) and the report-evidence
 * ephemeral scalar; crypto_scalarmult clamps it, so the Kotlin bytes are directly usable with
 * unwrapKey.
 */
JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_x25519Public(JNIEnv *env, jclass cls, jbyteArray seed, jbyteArray info) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t slen = 0, ilen = 0;
    uint8_t *s = copy_bytes(env, seed, &slen);
    uint8_t *i = copy_bytes(env, info, &ilen);
    uint8_t scalar[32], pub[32];
    int ok = 0;
    if (s && i && slen > 0) {
        hkdf_sha256_32(scalar, s, slen, i, ilen);
        ok = crypto_scalarmult_base(pub, scalar) == 0;
        sodium_memzero(scalar, sizeof scalar);
    }
    wipe_free(s, slen); free(i);
    return ok ? new_bytes(env, pub, sizeof pub) : NULL;
}

static void wrap_kdf(uint8_t out[32], const uint8_t shared[32], const uint8_t epk[32], const uint8_t rpk[32],
                     const uint8_t *ctx, size_t ctx_len) {
    crypto_generichash_state st;
    uint8_t zero = 0, len_be[4];
    put_u32(len_be, (uint32_t)ctx_len);
    crypto_generichash_init(&st, NULL, 0, 32);
    crypto_generichash_update(&st, (const uint8_t *)LABEL_WRAP, sizeof LABEL_WRAP - 1);
    crypto_generichash_update(&st, &zero, 1);
    crypto_generichash_update(&st, shared, 32);
    crypto_generichash_update(&st, epk, 32);
    crypto_generichash_update(&st, rpk, 32);
    crypto_generichash_update(&st, len_be, 4);
    crypto_generichash_update(&st, ctx, ctx_len);
    crypto_generichash_final(&st, out, 32);
    sodium_memzero(&st, sizeof st);
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_wrapKey(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray recipientPublic,
                                              jbyteArray context) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t klen = 0, rlen = 0, clen = 0, olen = 0;
    uint8_t *k = copy_bytes(env, key, &klen);
    uint8_t *rpk = copy_bytes(env, recipientPublic, &rlen);
    uint8_t *c = copy_bytes(env, context, &clen);
    uint8_t *out = NULL;
    if (k && rpk && c && klen > 0 && klen <= MAX_WRAPPED_KEY && rlen == 32 && clen <= MAX_CONTEXT) {
        uint8_t esk[32], shared[32], aead_key[32];
        olen = WRAP_OVERHEAD + klen;
        out = malloc(olen);
        randombytes_buf(esk, sizeof esk);
        if (out != NULL) {
            out[0] = WRAP_VERSION;
            if (crypto_scalarmult_base(out + 1, esk) == 0 && crypto_scalarmult(shared, esk, rpk) == 0) {
                unsigned long long got = 0;
                uint8_t *nonce = out + WRAP_HEADER;
                wrap_kdf(aead_key, shared, out + 1, rpk, c, clen);
                randombytes_buf(nonce, AEAD_NONCE);
                crypto_aead_xchacha20poly1305_ietf_encrypt(nonce + AEAD_NONCE, &got, k, klen, out, WRAP_HEADER,
                                                           NULL, nonce, aead_key);
            } else {
                free(out); /* low-order recipient key */
                out = NULL;
            }
        }
        sodium_memzero(esk, sizeof esk); sodium_memzero(shared, sizeof shared);
        sodium_memzero(aead_key, sizeof aead_key);
    }
    wipe_free(k, klen); free(rpk); free(c);
    if (out == NULL) return NULL;
    jbyteArray r = new_bytes(env, out, olen);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_unwrapKey(JNIEnv *env, jclass cls, jbyteArray wrap, jbyteArray privateScalar,
                                                jbyteArray context) {
    (void)cls;
    if (!g_ready) return NULL;
    size_t wlen = 0, slen = 0, clen = 0, klen = 0;
    uint8_t *w = copy_bytes(env, wrap, &wlen);
    uint8_t *s = copy_bytes(env, privateScalar, &slen);
    uint8_t *c = copy_bytes(env, context, &clen);
    uint8_t *out = NULL;
    int ok = 0;
    if (w && s && c && slen == 32 && clen <= MAX_CONTEXT && wlen > WRAP_OVERHEAD &&
        wlen <= WRAP_OVERHEAD + MAX_WRAPPED_KEY && w[0] == WRAP_VERSION) {
        uint8_t rpk[32], shared[32], aead_key[32];
        klen = wlen - WRAP_OVERHEAD;
        out = malloc(klen);
        if (out != NULL && crypto_scalarmult_base(rpk, s) == 0 && crypto_scalarmult(shared, s, w + 1) == 0) {
            unsigned long long got = 0;
            const uint8_t *nonce = w + WRAP_HEADER;
            wrap_kdf(aead_key, shared, w + 1, rpk, c, clen);
            ok = crypto_aead_xchacha20poly1305_ietf_decrypt(out, &got, NULL, nonce + AEAD_NONCE,
                                                            wlen - WRAP_HEADER - AEAD_NONCE, w, WRAP_HEADER,
                                                            nonce, aead_key) == 0;
        }
        sodium_memzero(shared, sizeof shared); sodium_memzero(aead_key, sizeof aead_key);
    }
    free(w); wipe_free(s, slen); free(c);
    jbyteArray r = ok ? new_bytes(env, out, klen) : NULL;
    if (out != NULL) wipe_free(out, klen);
    return r;
}

/* ---------------------------------------------------------------- hashing */

/* Lowercase hex SHA-256 of the text's standard UTF-8 bytes; "" only if the JVM call fails. */
JNIEXPORT jstring JNICALL
Java_org_jalvator_app_business_Native_profileHashHex(JNIEnv *env, jclass cls, jstring text) {
    (void)cls;
    if (text == NULL || !g_ready) return (*env)->NewStringUTF(env, "");
    jclass scls = (*env)->GetObjectClass(env, text);
    jmethodID mid = scls ? (*env)->GetMethodID(env, scls, "getBytes", "(Ljava/lang/String;)[B") : NULL;
    jstring charset = mid ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    jbyteArray bytes = charset ? (jbyteArray)(*env)->CallObjectMethod(env, text, mid, charset) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); bytes = NULL; }
    size_t len = 0;
    uint8_t *b = copy_bytes(env, bytes, &len);
    if (b == NULL) return (*env)->NewStringUTF(env, "");
    uint8_t digest[crypto_hash_sha256_BYTES];
    char hex[2 * crypto_hash_sha256_BYTES + 1];
    crypto_hash_sha256(digest, b, len);
    free(b);
    sodium_bin2hex(hex, sizeof hex, digest, sizeof digest);
    return (*env)->NewStringUTF(env, hex);
}

/* ---------------------------------------------------------------- E2EE engine */

typedef struct session {
    char *remote;
    size_t remote_len;
    uint8_t ed_pk[32];     /* remote Ed25519 identity */
    uint8_t x_pk[32];      /* remote X25519 identity, converted from ed_pk */
    uint32_t reg_id;
    uint32_t prekey_id;
    uint8_t prekey_pk[32];
    uint64_t send_ctr;
    struct session *next;
} session;

typedef struct engine {
    uint8_t name[MAX_NAME];
    size_t name_len;
    uint32_t reg_id;
    uint8_t ed_seed[32];
    uint8_t ed_pk[32];
    uint8_t ed_sk[64];
    uint8_t x_pk[32];
    uint8_t x_sk[32];
    uint32_t prekey_id;
    uint8_t prekey_pk[32];
    uint8_t prekey_sk[32];
    session *sessions;
    size_t n_sessions;
    struct engine *next_live;
} engine;

/* Live handles; a handle not in this list (0, garbage, destroyed) is refused. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static engine *g_live = NULL;

static void session_free(session *s) {
    if (s == NULL) return;
    if (s->remote) wipe_free((uint8_t *)s->remote, s->remote_len + 1);
    sodium_memzero(s, sizeof *s);
    free(s);
}

static void engine_free(engine *e) {
    if (e == NULL) return;
    session *s = e->sessions;
    while (s) { session *n = s->next; session_free(s); s = n; }
    sodium_memzero(e, sizeof *e);
    free(e);
}

/* Fills every identity and prekey field from the identity seed and prekey secret. */
static int engine_derive(engine *e) {
    if (crypto_sign_seed_keypair(e->ed_pk, e->ed_sk, e->ed_seed) != 0) return 0;
    if (crypto_sign_ed25519_sk_to_curve25519(e->x_sk, e->ed_sk) != 0) return 0;
    if (crypto_scalarmult_base(e->x_pk, e->x_sk) != 0) return 0;
    if (crypto_scalarmult_base(e->prekey_pk, e->prekey_sk) != 0) return 0;
    return 1;
}

static engine *engine_new(const uint8_t *name, size_t name_len, uint32_t reg_id) {
    if (name_len > MAX_NAME) return NULL;
    engine *e = calloc(1, sizeof *e);
    if (e == NULL) return NULL;
    if (name_len) memcpy(e->name, name, name_len);
    e->name_len = name_len;
    e->reg_id = reg_id;
    randombytes_buf(e->ed_seed, sizeof e->ed_seed);
    randombytes_buf(e->prekey_sk, sizeof e->prekey_sk);
    do { e->prekey_id = randombytes_random(); } while (e->prekey_id == 0);
    if (!engine_derive(e)) { engine_free(e); return NULL; }
    return e;
}

static session *find_session(engine *e, const char *remote, size_t rlen) {
    for (session *s = e->sessions; s; s = s->next)
        if (s->remote_len == rlen && memcmp(s->remote, remote, rlen) == 0) return s;
    return NULL;
}

static void bundle_sig_msg(crypto_sign_state *st, const uint8_t *signed_part) {
    uint8_t zero = 0;
    crypto_sign_init(st);
    crypto_sign_update(st, (const uint8_t *)LABEL_BUNDLE, sizeof LABEL_BUNDLE - 1);
    crypto_sign_update(st, &zero, 1);
    crypto_sign_update(st, signed_part, BUNDLE_SIGNED);
}

static void engine_bundle(engine *e, uint8_t out[BUNDLE_LEN]) {
    crypto_sign_state st;
    out[0] = BUNDLE_VERSION;
    memcpy(out + 1, e->ed_pk, 32);
    put_u32(out + 33, e->reg_id);
    put_u32(out + 37, e->prekey_id);
    memcpy(out + 41, e->prekey_pk, 32);
    bundle_sig_msg(&st, out);
    crypto_sign_final_create(&st, out + BUNDLE_SIGNED, NULL, e->ed_sk);
}

static int engine_process(engine *e, const char *remote, size_t rlen, const uint8_t *b, size_t blen) {
    crypto_sign_state st;
    uint8_t x_pk[32];
    if (rlen == 0 || rlen > MAX_NAME || blen != BUNDLE_LEN || b[0] != BUNDLE_VERSION) return 0;
    bundle_sig_msg(&st, b);
    if (crypto_sign_final_verify(&st, b + BUNDLE_SIGNED, b + 1) != 0) return 0;
    if (crypto_sign_ed25519_pk_to_curve25519(x_pk, b + 1) != 0) return 0;
    if (sodium_is_zero(b + 41, 32) || sodium_memcmp(b + 1, e->ed_pk, 32) == 0) return 0;
    session *s = find_session(e, remote, rlen);
    if (s == NULL) {
        if (e->n_sessions >= MAX_SESSIONS) return 0;
        s = calloc(1, sizeof *s);
        if (s == NULL) return 0;
        s->remote = malloc(rlen + 1);
        if (s->remote == NULL) { free(s); return 0; }
        memcpy(s->remote, remote, rlen);
        s->remote[rlen] = 0;
        s->remote_len = rlen;
        s->next = e->sessions;
        e->sessions = s;
        e->n_sessions++;
    } else if (memcmp(s->ed_pk, b + 1, 32) != 0) {
        s->send_ctr = 0; /* new identity for this remote: start over */
    }
    memcpy(s->ed_pk, b + 1, 32);
    memcpy(s->x_pk, x_pk, 32);
    s->reg_id = get_u32(b + 33);
    s->prekey_id = get_u32(b + 37);
    memcpy(s->prekey_pk, b + 41, 32);
    return 1;
}

static void message_kdf(uint8_t out[32], const uint8_t dh[96], const uint8_t sender_x[32],
                        const uint8_t recipient_x[32], const uint8_t recipient_prekey[32]) {
    crypto_generichash_state st;
    uint8_t zero = 0;
    crypto_generichash_init(&st, NULL, 0, 32);
    crypto_generichash_update(&st, (const uint8_t *)LABEL_MESSAGE, sizeof LABEL_MESSAGE - 1);
    crypto_generichash_update(&st, &zero, 1);
    crypto_generichash_update(&st, dh, 96);
    crypto_generichash_update(&st, sender_x, 32);
    crypto_generichash_update(&st, recipient_x, 32);
    crypto_generichash_update(&st, recipient_prekey, 32);
    crypto_generichash_final(&st, out, 32);
    sodium_memzero(&st, sizeof st);
}

/* Encrypts to an existing session; returns a malloc'ed message or NULL. */
static uint8_t *engine_encrypt(engine *e, const char *remote, size_t rlen, const uint8_t *pt, size_t pt_len,
                               size_t *out_len) {
    session *s = find_session(e, remote, rlen);
    if (s == NULL || pt_len > MAX_DATA || s->send_ctr == UINT64_MAX) return NULL;
    size_t total = MSG_OVERHEAD + pt_len;
    uint8_t *out = malloc(total);
    if (out == NULL) return NULL;
    uint8_t esk[32], dh[96], key[32];
    int ok = 0;
    randombytes_buf(esk, sizeof esk);
    out[0] = MSG_VERSION;
    memcpy(out + 1, e->ed_pk, 32);
    put_u32(out + 33, s->prekey_id);
    if (crypto_scalarmult_base(out + 37, esk) == 0 &&
        crypto_scalarmult(dh, e->x_sk, s->prekey_pk) == 0 &&
        crypto_scalarmult(dh + 32, esk, s->x_pk) == 0 &&
        crypto_scalarmult(dh + 64, esk, s->prekey_pk) == 0) {
        unsigned long long got = 0;
        s->send_ctr++;
        put_u64(out + 69, s->send_ctr);
        randombytes_buf(out + 77, AEAD_NONCE);
        message_kdf(key, dh, e->x_pk, s->x_pk, s->prekey_pk);
        crypto_aead_xchacha20poly1305_ietf_encrypt(out + MSG_HEADER, &got, pt, pt_len, out, MSG_HEADER, NULL,
                                                   out + 77, key);
        ok = 1;
    }
    sodium_memzero(esk, sizeof esk); sodium_memzero(dh, sizeof dh); sodium_memzero(key, sizeof key);
    if (!ok) { free(out); return NULL; }
    *out_len = total;
    return out;
}

/*
 * Decrypts a message. No session is needed: the header carries the sender's identity and
 * ephemeral key. When a session with `remote` exists, the sender identity must be that session's.
 */
static uint8_t *engine_decrypt(engine *e, const char *remote, size_t rlen, const uint8_t *m, size_t m_len,
                               size_t *out_len) {
    if (rlen == 0 || rlen > MAX_NAME || m_len < MSG_OVERHEAD || m_len > MSG_OVERHEAD + MAX_DATA ||
        m[0] != MSG_VERSION || get_u32(m + 33) != e->prekey_id)
        return NULL;
    session *s = find_session(e, remote, rlen);
    if (s != NULL && sodium_memcmp(s->ed_pk, m + 1, 32) != 0) return NULL;
    uint8_t sender_x[32], dh[96], key[32];
    if (crypto_sign_ed25519_pk_to_curve25519(sender_x, m + 1) != 0) return NULL;
    size_t pt_len = m_len - MSG_OVERHEAD;
    uint8_t *out = malloc(pt_len + 1);
    if (out == NULL) return NULL;
    int ok = 0;
    if (crypto_scalarmult(dh, e->prekey_sk, sender_x) == 0 &&
        crypto_scalarmult(dh + 32, e->x_sk, m + 37) == 0 &&
        crypto_scalarmult(dh + 64, e->prekey_sk, m + 37) == 0) {
        unsigned long long got = 0;
        message_kdf(key, dh, sender_x, e->x_pk, e->prekey_pk);
        ok = crypto_aead_xchacha20poly1305_ietf_decrypt(out, &got, NULL, m + MSG_HEADER, m_len - MSG_HEADER, m,
                                                        MSG_HEADER, m + 77, key) == 0;
    }
    sodium_memzero(dh, sizeof dh); sodium_memzero(key, sizeof key);
    if (!ok) { free(out); return NULL; }
    *out_len = pt_len;
    return out;
}

static uint8_t *engine_export(engine *e, size_t *out_len) {
    size_t total = 4 + 4 + 1 + e->name_len + 32 + 4 + 32 + 4 + STATE_CHECKSUM;
    for (session *s = e->sessions; s; s = s->next) total += 1 + s->remote_len + 32 + 4 + 4 + 32 + 8;
    uint8_t *out = malloc(total), *p = out;
    if (out == NULL) return NULL;
    memcpy(p, STATE_MAGIC, 4); p += 4;
    put_u32(p, e->reg_id); p += 4;
    *p++ = (uint8_t)e->name_len;
    memcpy(p, e->name, e->name_len); p += e->name_len;
    memcpy(p, e->ed_seed, 32); p += 32;
    put_u32(p, e->prekey_id); p += 4;
    memcpy(p, e->prekey_sk, 32); p += 32;
    put_u32(p, (uint32_t)e->n_sessions); p += 4;
    for (session *s = e->sessions; s; s = s->next) {
        *p++ = (uint8_t)s->remote_len;
        memcpy(p, s->remote, s->remote_len); p += s->remote_len;
        memcpy(p, s->ed_pk, 32); p += 32;
        put_u32(p, s->reg_id); p += 4;
        put_u32(p, s->prekey_id); p += 4;
        memcpy(p, s->prekey_pk, 32); p += 32;
        put_u64(p, s->send_ctr); p += 8;
    }
    crypto_generichash(p, STATE_CHECKSUM, out, (size_t)(p - out), (const uint8_t *)LABEL_STATE,
                       sizeof LABEL_STATE - 1);
    *out_len = total;
    return out;
}

static engine *engine_import(const uint8_t *b, size_t len) {
    uint8_t sum[STATE_CHECKSUM];
    if (len < 4 + 4 + 1 + 32 + 4 + 32 + 4 + STATE_CHECKSUM || memcmp(b, STATE_MAGIC, 4) != 0) return NULL;
    size_t body = len - STATE_CHECKSUM;
    crypto_generichash(sum, sizeof sum, b, body, (const uint8_t *)LABEL_STATE, sizeof LABEL_STATE - 1);
    if (sodium_memcmp(sum, b + body, STATE_CHECKSUM) != 0) return NULL;
    engine *e = calloc(1, sizeof *e);
    if (e == NULL) return NULL;
    size_t off = 4;
#define NEED(n) do { if (body - off < (size_t)(n)) goto bad; } while (0)
    NEED(5);
    e->reg_id = get_u32(b + off); off += 4;
    e->name_len = b[off++];
    NEED(e->name_len + 32 + 4 + 32 + 4);
    memcpy(e->name, b + off, e->name_len); off += e->name_len;
    memcpy(e->ed_seed, b + off, 32); off += 32;
    e->prekey_id = get_u32(b + off); off += 4;
    memcpy(e->prekey_sk, b + off, 32); off += 32;
    uint32_t n = get_u32(b + off); off += 4;
    if (n > MAX_SESSIONS || !engine_derive(e)) goto bad;
    for (uint32_t i = 0; i < n; i++) {
        NEED(1);
        size_t rlen = b[off++];
        NEED(rlen + 32 + 4 + 4 + 32 + 8);
        if (rlen == 0 || memchr(b + off, 0, rlen) != NULL || find_session(e, (const char *)b + off, rlen)) goto bad;
        session *s = calloc(1, sizeof *s);
        if (s == NULL) goto bad;
        s->remote = malloc(rlen + 1);
        if (s->remote == NULL) { free(s); goto bad; }
        memcpy(s->remote, b + off, rlen); s->remote[rlen] = 0; off += rlen;
        s->remote_len = rlen;
        s->next = e->sessions; e->sessions = s; e->n_sessions++;
        memcpy(s->ed_pk, b + off, 32); off += 32;
        s->reg_id = get_u32(b + off); off += 4;
        s->prekey_id = get_u32(b + off); off += 4;
        memcpy(s->prekey_pk, b + off, 32); off += 32;
        s->send_ctr = get_u64(b + off); off += 8;
        if (crypto_sign_ed25519_pk_to_curve25519(s->x_pk, s->ed_pk) != 0) goto bad;
    }
    if (off != body) goto bad;
#undef NEED
    return e;
bad:
    engine_free(e);
    return NULL;
}

/* Registry: callers hold g_lock for the whole operation on the returned engine. */
static engine *lookup_locked(jlong handle) {
    for (engine *e = g_live; e; e = e->next_live)
        if ((jlong)(intptr_t)e == handle) return e;
    return NULL;
}

static jlong register_engine(engine *e) {
    if (e == NULL) return 0;
    pthread_mutex_lock(&g_lock);
    e->next_live = g_live;
    g_live = e;
    pthread_mutex_unlock(&g_lock);
    return (jlong)(intptr_t)e;
}

JNIEXPORT jlong JNICALL
Java_org_jalvator_app_business_Native_createEngine(JNIEnv *env, jclass cls, jstring name, jint registrationId) {
    (void)cls;
    if (!g_ready) return 0;
    size_t nlen = 0;
    char *n = copy_string(env, name, &nlen);
    if (n == NULL) return 0;
    engine *e = engine_new((const uint8_t *)n, nlen, (uint32_t)registrationId);
    free(n);
    return register_engine(e);
}

JNIEXPORT jboolean JNICALL
Java_org_jalvator_app_business_Native_destroyEngine(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    engine *found = NULL;
    pthread_mutex_lock(&g_lock);
    for (engine **pp = &g_live; *pp; pp = &(*pp)->next_live) {
        if ((jlong)(intptr_t)*pp == handle) { found = *pp; *pp = found->next_live; break; }
    }
    pthread_mutex_unlock(&g_lock);
    if (found == NULL) return JNI_FALSE;
    engine_free(found);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_engineIdentityPublic(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    uint8_t pub[32];
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    engine *e = lookup_locked(handle);
    if (e != NULL) { memcpy(pub, e->x_pk, 32); ok = 1; }
    pthread_mutex_unlock(&g_lock);
    return new_bytes(env, pub, ok ? 32 : 0);
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_engineCreateBundle(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    uint8_t bundle[BUNDLE_LEN];
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    engine *e = lookup_locked(handle);
    if (e != NULL) { engine_bundle(e, bundle); ok = 1; }
    pthread_mutex_unlock(&g_lock);
    return ok ? new_bytes(env, bundle, BUNDLE_LEN) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_org_jalvator_app_business_Native_engineProcessBundle(JNIEnv *env, jclass cls, jlong handle, jstring remote,
                                                          jbyteArray bundle) {
    (void)cls;
    size_t rlen = 0, blen = 0;
    char *r = copy_string(env, remote, &rlen);
    uint8_t *b = copy_bytes(env, bundle, &blen);
    int ok = 0;
    if (r && b) {
        pthread_mutex_lock(&g_lock);
        engine *e = lookup_locked(handle);
        if (e != NULL) ok = engine_process(e, r, rlen, b, blen);
        pthread_mutex_unlock(&g_lock);
    }
    free(r); free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Returns an empty array on failure (the Kotlin declaration is non-null). */
JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_engineEncrypt(JNIEnv *env, jclass cls, jlong handle, jstring remote,
                                                    jbyteArray plaintext) {
    (void)cls;
    size_t rlen = 0, plen = 0, olen = 0;
    char *r = copy_string(env, remote, &rlen);
    uint8_t *p = copy_bytes(env, plaintext, &plen);
    uint8_t *out = NULL;
    if (r && p) {
        pthread_mutex_lock(&g_lock);
        engine *e = lookup_locked(handle);
        if (e != NULL) out = engine_encrypt(e, r, rlen, p, plen, &olen);
        pthread_mutex_unlock(&g_lock);
    }
    free(r); wipe_free(p, plen);
    jbyteArray res = new_bytes(env, out, out ? olen : 0);
    free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_engineDecrypt(JNIEnv *env, jclass cls, jlong handle, jstring remote,
                                                    jbyteArray ciphertext) {
    (void)cls;
    size_t rlen = 0, clen = 0, olen = 0;
    char *r = copy_string(env, remote, &rlen);
    uint8_t *c = copy_bytes(env, ciphertext, &clen);
    uint8_t *out = NULL;
    if (r && c) {
        pthread_mutex_lock(&g_lock);
        engine *e = lookup_locked(handle);
        if (e != NULL) out = engine_decrypt(e, r, rlen, c, clen, &olen);
        pthread_mutex_unlock(&g_lock);
    }
    free(r); free(c);
    if (out == NULL) return NULL;
    jbyteArray res = new_bytes(env, out, olen);
    wipe_free(out, olen + 1);
    return res;
}

JNIEXPORT jbyteArray JNICALL
Java_org_jalvator_app_business_Native_engineExportState(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    size_t olen = 0;
    uint8_t *out = NULL;
    pthread_mutex_lock(&g_lock);
    engine *e = lookup_locked(handle);
    if (e != NULL) out = engine_export(e, &olen);
    pthread_mutex_unlock(&g_lock);
    if (out == NULL) return NULL;
    jbyteArray res = new_bytes(env, out, olen);
    wipe_free(out, olen);
    return res;
}

JNIEXPORT jlong JNICALL
Java_org_jalvator_app_business_Native_engineImportState(JNIEnv *env, jclass cls, jbyteArray state) {
    (void)cls;
    if (!g_ready) return 0;
    size_t len = 0;
    uint8_t *b = copy_bytes(env, state, &len);
    if (b == NULL) return 0;
    engine *e = engine_import(b, len);
    wipe_free(b, len);
    return register_engine(e);
}

/* Two in-memory engines: bundles both ways, messages both ways, tamper, one-sided and export/import. */
JNIEXPORT jboolean JNICALL
Java_org_jalvator_app_business_Native_e2eeSelfTest(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    if (!g_ready) return JNI_FALSE;
    static const uint8_t hello[] = "hello from a";
    static const uint8_t reply[] = "reply from b";
    int ok = 0;
    uint8_t ba[BUNDLE_LEN], bb[BUNDLE_LEN];
    uint8_t *m1 = NULL, *m1b = NULL, *m2 = NULL, *d = NULL, *st = NULL;
    size_t l1 = 0, l1b = 0, l2 = 0, ld = 0, lst = 0;
    engine *a = engine_new((const uint8_t *)"a", 1, 1), *b = engine_new((const uint8_t *)"b", 1, 2);
    engine *c = NULL, *a2 = NULL;
    if (a == NULL || b == NULL) goto done;
    engine_bundle(a, ba);
    engine_bundle(b, bb);
    if (!engine_process(a, "b", 1, bb, sizeof bb)) goto done;
    /* b decrypts before it has a session with a. */
    m1 = engine_encrypt(a, "a?", 0, hello, sizeof hello, &l1); /* no such session */
    if (m1 != NULL) goto done;
    m1 = engine_encrypt(a, "b", 1, hello, sizeof hello, &l1);
    m1b = engine_encrypt(a, "b", 1, hello, sizeof hello, &l1b);
    if (m1 == NULL || m1b == NULL || l1 != l1b || memcmp(m1, m1b, l1) == 0) goto done;
    d = engine_decrypt(b, "a", 1, m1, l1, &ld);
    if (d == NULL || ld != sizeof hello || memcmp(d, hello, ld) != 0) goto done;
    free(d); d = NULL;
    if (!engine_process(b, "a", 1, ba, sizeof ba)) goto done;
    m1[l1 - 1] ^= 1;
    if ((d = engine_decrypt(b, "a", 1, m1, l1, &ld)) != NULL) goto done;
    m1[l1 - 1] ^= 1;
    m2 = engine_encrypt(b, "a", 1, reply, sizeof reply, &l2);
    if (m2 == NULL) goto done;
    /* export a, import into a2, decrypt b's reply with the restored engine. */
    st = engine_export(a, &lst);
    if (st == NULL || (a2 = engine_import(st, lst)) == NULL) goto done;
    d = engine_decrypt(a2, "b", 1, m2, l2, &ld);
    if (d == NULL || ld != sizeof reply || memcmp(d, reply, ld) != 0) goto done;
    free(d); d = NULL;
    /* a third engine claiming to be "a" is refused once b has a's session. */
    c = engine_new((const uint8_t *)"c", 1, 3);
    if (c == NULL || !engine_process(c, "b", 1, bb, sizeof bb)) goto done;
    free(m1b);
    m1b = engine_encrypt(c, "b", 1, hello, sizeof hello, &l1b);
    if (m1b == NULL || (d = engine_decrypt(b, "a", 1, m1b, l1b, &ld)) != NULL) goto done;
    ok = 1;
done:
    free(d); free(m1); free(m1b); free(m2);
    if (st) wipe_free(st, lst);
    engine_free(a); engine_free(b); engine_free(c); engine_free(a2);
    return ok ? JNI_TRUE : JNI_FALSE;
}
