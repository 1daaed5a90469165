/*
 * Maps genders between the wire strings carried in JSON arrays and Android string resources for
 * display. Both parsing and serialising drop duplicates, so a round trip keeps the order in which
 * each gender first appeared.
 */
package org.jalvator.app.profile

import androidx.annotation.StringRes
import org.jalvator.app.R
import org.json.JSONArray

/**
 * Self-identified gender with its wire value and display label.
 */
enum class Gender(val wire: String, @param:StringRes val label: Int) {
    WOMAN("woman", R.string.gender_woman),
    MAN("man", R.string.gender_man),
    NON_BINARY("non_binary", R.string.gender_non_binary),
    DIVERSE("diverse", R.string.gender_diverse);

    companion object {
        /** Look up by wire value; `null` for an unknown wire value. */
        fun fromWire(value: String): Gender? = entries.firstOrNull { it.wire == value }

        /**
         * Parse the wire array into a de-duplicated, order-preserving list,
         * silently skipping unknown values — returns an empty list for `null`.
         */
        fun parseWireList(array: JSONArray?): List<Gender> {
            if (array == null) return emptyList()
            val out = LinkedHashSet<Gender>()
            // Any slot whose string form matches no wire value is skipped; e.g.
            // ["man","x","woman","man"] yields [MAN, WOMAN].
            for (i in 0 until array.length()) fromWire(array.optString(i, ""))?.let(out::add)
            return out.toList()
        }

        /** The genders as a de-duplicated wire string array. */
        fun toWireArray(genders: List<Gender>): JSONArray =
            JSONArray().also { a -> genders.distinct().forEach { a.put(it.wire) } }
    }
}
