/*
 * Applies the editor's rules to a Profile: fixed limits, a completeness score and a publish check.
 * completeness adds up to eight points. blockingReason tests the required fields in a fixed order,
 * and canPublish only checks that result for null.
 */
package org.jalvator.app.profile

/**
 * Fachregeln des Profil-Editors; rein und frei von Android-Abhängigkeiten.
 */
object ProfileRules {

    const val MAX_NAME_LENGTH = 40
    const val MAX_PHOTOS = 9

    /**
     * Zahl der möglichen Vollständigkeitspunkte: Name, Alter, Geschlecht,
     * Text, Matching-Stimmung und bis zu drei Fotos.
     */
    const val COMPLETENESS_SLOTS = 8

    /** Kennzeichnung der Fassung der Art.-9-Einwilligung. */
    const val ART9_VERSION = "2026-12-01"

    /**
     * Vollständigkeit des Profils als Paar aus erreichten Punkten und
     * möglichen Punkten. Fotos zählen bis drei.
     */
    fun completeness(profile: Profile): Pair<Int, Int> {
        // Example: name "  Ann ", age 30, no genders, blank text, only UNSPECIFIED moods and 5
        // photos give 1+1+0+0+0+3, so the result is 5 to 8.
        var filled = 0
        // Trimming means a name made only of whitespace earns no point, just as isNotBlank does
        // for the text.
        if (profile.displayName.trim().isNotEmpty()) filled++
        if (profile.age != null) filled++
        if (profile.genders.isNotEmpty()) filled++
        if (profile.text.isNotBlank()) filled++
        if (profile.matchingMoods.any { it != MatchingMood.UNSPECIFIED }) filled++
        filled += minOf(profile.photos.size, 3)
        return filled to COMPLETENESS_SLOTS
    }

    /**
     * Grund, warum das Profil nicht veröffentlicht werden kann; null bedeutet
     * veröffentlichbar. Name, Volljährigkeit und Einwilligung sind Pflicht,
     * der Rest des Profils ist optional.
     */
    fun blockingReason(profile: Profile): String? {
        // The checks below use the trimmed name, so surrounding spaces do not count toward the
        // 40-character limit.
        val name = profile.displayName.trim()
        // Only the first failing check is returned, so an empty name is reported before missing
        // age confirmation or consent.
        return when {
            name.isEmpty() -> "Display name is required"
            name.length > MAX_NAME_LENGTH -> "Display name must be at most $MAX_NAME_LENGTH characters"
            !profile.adultConfirmed -> "Confirm that you are 18 or older before publishing"
            !profile.art9Confirmed -> "Separate Art. 9 consent is required before publishing"
            else -> null
        }
    }

    /** Darf das Profil veröffentlicht werden? */
    fun canPublish(profile: Profile): Boolean = blockingReason(profile) == null
}
