/*
 * String key-value storage for verification pins; by default putAll stores each entry with its own
 * put call, one at a time.
 */
package org.jalvator.app.transparency

/**
 * Local verification state: pinned log key, per-identity key and bundle hashes, and the
 * last tree head.
 */
interface PinStore {
    fun get(key: String): String?

    fun put(key: String, value: String)

    /** Store all [values]. */
    fun putAll(values: Map<String, String>) = values.forEach { (k, v) -> put(k, v) }
}

/** Whether [keys] holds pins stored without the per-origin scope prefix. */
fun hasLegacyHistory(keys: Set<String>): Boolean =
    keys.any { it == "head" || it == "log_key" || it.startsWith("identity:") || it.startsWith("bundle:") }
