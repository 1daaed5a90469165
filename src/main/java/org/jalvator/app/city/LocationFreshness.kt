/*
 * Decides whether a location fix is recent and precise enough: by default it may be at most two
 * minutes old and at most 100 m uncertain. The pure check takes every input as a plain value. The
 * Location overload only reads the time and accuracy from the Android object and passes them on,
 * so both give the same answer for the same data.
 */
package org.jalvator.app.city

import android.location.Location

/**
 * Kryterium „czy ostatni fix lokalizacji jest dostatecznie świeży
 * i dokładny".
 */
object LocationFreshness {
    // Maksymalny wiek fixa (ms).
    const val MAX_AGE_MS: Long = 2 * 60 * 1000L

    // Maksymalna niepewność położenia (metry).
    const val MAX_ACCURACY_M: Float = 100f

    /**
     * `nowMs` podane jawnie. Fix z przyszłości lub starszy niż
     * [maxAgeMs] jest odrzucany; dokładność sprawdzana tylko, gdy
     * fix ją deklaruje.
     *
     * [isAcceptableFix] — czysta funkcja; nie dotyka Android
     * Location API.
     */
    fun isAcceptableFix(
        fixTimeMs: Long,
        nowMs: Long,
        hasAccuracy: Boolean,
        accuracyM: Float?,
        maxAgeMs: Long = MAX_AGE_MS,
        maxAccuracyM: Float = MAX_ACCURACY_M,
    ): Boolean {
        // With fixTimeMs = 1000 and nowMs = 121000 the age is 120000 ms, exactly MAX_AGE_MS, which
        // still passes because the bound is inclusive.
        val ageMs = nowMs - fixTimeMs
        // A negative age means the fix is dated after nowMs; it is rejected just like a stale one.
        if (ageMs < 0L || ageMs > maxAgeMs) return false
        // A declared accuracy that is null counts as infinite and fails, while an accuracy equal
        // to the limit passes.
        if (hasAccuracy && (accuracyM ?: Float.POSITIVE_INFINITY) > maxAccuracyM) return false
        return true
    }

    /**
     * Accuracy is read even when hasAccuracy() is false; the pure check then ignores that value.
     */
    fun isAcceptable(
        location: Location,
        nowMs: Long,
        maxAgeMs: Long = MAX_AGE_MS,
        maxAccuracyM: Float = MAX_ACCURACY_M,
    ): Boolean =
        isAcceptableFix(
            fixTimeMs = location.time,
            nowMs = nowMs,
            hasAccuracy = location.hasAccuracy(),
            accuracyM = location.accuracy,
            maxAgeMs = maxAgeMs,
            maxAccuracyM = maxAccuracyM,
        )
}
