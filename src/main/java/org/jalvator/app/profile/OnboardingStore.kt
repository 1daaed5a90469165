/*
 * Stores four boolean onboarding flags in one preferences file. Each mark method sets its flag to
 * true, isComplete requires all four, and clear removes them so that every gate reads false again.
 */
package org.jalvator.app.profile

import android.content.Context

/**
 * Persists the onboarding flags locally so each gate is shown once and
 * survives restarts.
 */
class OnboardingStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isAdultDeclared(): Boolean = prefs.getBoolean(KEY_ADULT, false)
    fun markAdultDeclared() = put(KEY_ADULT, true)

    fun isArt9Consented(): Boolean = prefs.getBoolean(KEY_ART9, false)
    fun markArt9Consented() = put(KEY_ART9, true)

    fun isRegistered(): Boolean = prefs.getBoolean(KEY_REGISTERED, false)
    fun markRegistered() = put(KEY_REGISTERED, true)

    /** Whether the generated profile has been published. */
    fun isPublished(): Boolean = prefs.getBoolean(KEY_PUBLISHED, false)
    fun markPublished() = put(KEY_PUBLISHED, true)

    fun isComplete(): Boolean =
        isAdultDeclared() && isArt9Consented() && isRegistered() && isPublished()

    /** Removes every onboarding marker. */
    fun clear() {
        // apply() returns at once and writes in the background, but later reads through these
        // preferences see the removals immediately.
        prefs.edit()
            .remove(KEY_ADULT).remove(KEY_ART9).remove(KEY_REGISTERED).remove(KEY_PUBLISHED)
            .apply()
    }

    /**
     * Shared by every mark method; each of them passes true, so no flag is set back to false
     * except by clear.
     */
    private fun put(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    private companion object {
        const val PREFS_NAME = "onboarding"
        const val KEY_ADULT = "adult_declared"
        const val KEY_ART9 = "art9_consented"
        const val KEY_REGISTERED = "registered"
        const val KEY_PUBLISHED = "profile_published"
    }
}
