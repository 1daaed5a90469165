package org.jalvator.app.city

import android.content.Context
import org.json.JSONObject

class SeenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun markInterested(pseudonym: String) = add(KEY_INTERESTED, pseudonym)

    fun markPassed(pseudonym: String) {
        val passes = passes()
        // Drop passes that have already expired before recording the new one.
        val cutoff = nowSeconds() - PASS_TTL_SECONDS
        passes.keys().asSequence()
            .filter { key -> passes.optLong(key, 0) <= cutoff }
            .toList()
            .forEach(passes::remove)
        passes.put(pseudonym, nowSeconds())
        prefs.edit().putString(KEY_PASSED, passes.toString()).apply()
    }

    fun markBlocked(pseudonym: String) = add(KEY_BLOCKED, pseudonym)

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun isVisible(pseudonym: String, nowSeconds: Long): Boolean {
        if (pseudonym in set(KEY_INTERESTED) || pseudonym in set(KEY_BLOCKED)) return false
        val passedAt = passes().optLong(pseudonym, 0)
        return passedAt == 0L || nowSeconds - passedAt >= PASS_TTL_SECONDS
    }

    private fun add(key: String, pseudonym: String) {
        val current = set(key).toMutableSet()
        if (current.add(pseudonym)) prefs.edit().putStringSet(key, current).apply()
    }

    private fun set(key: String): Set<String> = prefs.getStringSet(key, emptySet()).orEmpty().toSet()
    private fun passes(): JSONObject = prefs.getString(KEY_PASSED, null)?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    companion object {
        private const val PREFS_NAME = "discover_seen"; private const val KEY_INTERESTED = "interested_pseudonyms"; private const val KEY_PASSED = "passed_at"; private const val KEY_BLOCKED = "blocked_pseudonyms"
        const val PASS_TTL_SECONDS = 28L * 24 * 60 * 60
    }
}
