/*
 * Keeps pins in a private SharedPreferences file and puts the server's origin before every key, so
 * each server has its own trust history.
 */
package org.jalvator.app.transparency

import android.content.Context

class PrefsPinStore(context: Context, url: String) : PinStore {
    // Trust history is scoped by the server's canonical origin.
    private val prefix = "history:" + TrustRoots.origin(url) + ":"
    private val prefs = context.getSharedPreferences("key_transparency", Context.MODE_PRIVATE)
    override fun get(key: String): String? {
        // Every read throws IllegalStateException while any unprefixed legacy key remains,
        // whichever origin this store is for.
        check(!hasLegacyHistory(prefs.all.keys)) { "Legacy unscoped transparency history requires explicit recovery" }
        return prefs.getString(prefix + key, null)
    }

    override fun putAll(values: Map<String, String>) {
        val edit = prefs.edit()
        values.forEach { (k, v) -> edit.putString(prefix + k, v) }
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception instead of losing pins without notice.
        check(edit.commit()) { "Trust state could not be saved" }
    }

    // Writing a single value is just a batch of one, so both paths share the atomic commit.
    override fun put(key: String, value: String) = putAll(mapOf(key to value))
}
