/*
 * Defines the dating moods, each with a wire value, a label and an emoji, along with the rules
 * that read, write and compare a user's selection of up to three of them. UNSPECIFIED has an empty
 * wire value and is kept out of every parsed or written list, so an empty list stands for no mood.
 * readSelection prefers the array form and falls back to a single legacy value, and
 * matchesSelection gates candidates against a filter.
 */
package org.jalvator.app.profile

import androidx.annotation.StringRes
import org.jalvator.app.R
import org.json.JSONArray

/**
 * A per-profile dating mood, **at most [MAX_SELECTIONS]** of which a user holds.
 *
 * Two users match only if they chose a mood in common. A user who chose no
 * mood is never filtered out.
 */
enum class MatchingMood(val wire: String, @param:StringRes val label: Int, val symbol: String) {
    /** Private hint — the user chose no mood. */
    UNSPECIFIED("", R.string.mood_unspecified, ""),
    BANG_BUDDY("bang_buddy", R.string.mood_bang_buddy, "🔥"),
    COCKTAIL_COMPANION("cocktail_companion", R.string.mood_cocktail_companion, "🍸"),
    SPORTY_SWEETHEART("sporty_sweetheart", R.string.mood_sporty_sweetheart, "🏃"),
    LASTING_LOVE("lasting_love", R.string.mood_lasting_love, "💞"),
    CASUAL_CHEMISTRY("casual_chemistry", R.string.mood_casual_chemistry, "✨"),
    FRIENDLY_FELLOWSHIP("friendly_fellowship", R.string.mood_friendly_fellowship, "🤝"),
    TRAVELING_TEAMMATE("traveling_teammate", R.string.mood_traveling_teammate, "✈️"),
    FOODIE_FRIEND("foodie_friend", R.string.mood_foodie_friend, "🍴"),
    CHAOTIC_CREATOR("chaotic_creator", R.string.mood_chaotic_creator, "🎨"),
    ADVENTURE_ALLY("adventure_ally", R.string.mood_adventure_ally, "🧭"),
    LONELY_LIGHTSEEKERS("lonely_lightseekers", R.string.mood_lonely_lightseekers, "🕯️");

    /**
     * True if this candidate mood matches [filter]; an [UNSPECIFIED] filter
     * matches everything.
     */
    fun matches(filter: MatchingMood): Boolean = filter == UNSPECIFIED || this == filter

    companion object {
        /** The most moods a user can hold. */
        const val MAX_SELECTIONS = 3

        /**
         * Unknown or empty values fall back to UNSPECIFIED rather than null, unlike
         * Gender.fromWire.
         */
        fun fromWire(value: String): MatchingMood =
            entries.firstOrNull { it.wire == value } ?: UNSPECIFIED

        /** The selectable moods (everything but the private-hint marker). */
        val SELECTABLE: List<MatchingMood> = entries.filter { it != UNSPECIFIED }

        /**
         * Parse the wire array: known non-private values, de-duplicated in
         * order, capped at [MAX_SELECTIONS], unknowns dropped. An empty list
         * means "no mood" (private hint).
         */
        fun parseWireList(array: JSONArray?): List<MatchingMood> {
            if (array == null) return emptyList()
            val out = LinkedHashSet<MatchingMood>()
            for (i in 0 until array.length()) {
                // The UNSPECIFIED check is needed because its wire value is empty, so a blank or
                // missing slot would otherwise match it.
                val mood = entries.firstOrNull { it.wire == array.optString(i, "") && it != UNSPECIFIED }
                    ?: continue
                out.add(mood)
                // Reading stops at the third distinct mood; e.g.
                // ["bang_buddy","bang_buddy","foodie_friend","x","lasting_love","adventure_ally"]
                // gives BANG_BUDDY, FOODIE_FRIEND, LASTING_LOVE.
                if (out.size >= MAX_SELECTIONS) break
            }
            return out.toList()
        }

        /**
         * Read a mood selection with fallbacks (first match wins): the new
         * array if present → the legacy single wire value → no mood.
         */
        fun readSelection(
            newArray: JSONArray?,
            hasNewArray: Boolean,
            legacyWire: String?,
        ): List<MatchingMood> {
            // hasNewArray is tested instead of newArray, so a present but null or empty array
            // yields no mood, and the legacy value is ignored.
            if (hasNewArray) return parseWireList(newArray)
            val legacy = fromWire(legacyWire ?: "")
            return if (legacy == UNSPECIFIED) emptyList() else listOf(legacy)
        }

        /** The selection as a wire array (non-private, de-duplicated, capped). */
        fun toWireArray(moods: List<MatchingMood>): JSONArray = JSONArray().also { a ->
            moods.filter { it != UNSPECIFIED }.distinct().take(MAX_SELECTIONS).forEach { a.put(it.wire) }
        }

        /**
         * The mood gate: an empty set on either side matches, otherwise the
         * sets must share at least one mood.
         */
        fun matchesSelection(candidate: List<MatchingMood>, filter: List<MatchingMood>): Boolean {
            val wanted = filter.filterNot { it == UNSPECIFIED }.toSet()
            val offered = candidate.filterNot { it == UNSPECIFIED }.toSet()
            // e.g. wanted {LASTING_LOVE} with offered {} gives true; with offered {FOODIE_FRIEND,
            // LASTING_LOVE} it gives true; with offered {FOODIE_FRIEND} alone it gives false.
            if (wanted.isEmpty() || offered.isEmpty()) return true
            return wanted.intersect(offered).isNotEmpty()
        }
    }
}
