@file:JvmName("PinStoreKt")

package org.jalvator.app.transparency

/** Whether [keys] holds pins stored without the per-origin scope prefix. */
fun hasLegacyHistory(keys: Set<String>): Boolean =
    keys.any { it == "head" || it == "log_key" || it.startsWith("identity:") || it.startsWith("bundle:") }
