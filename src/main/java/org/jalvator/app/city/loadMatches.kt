/*
 * Fetches matches on the IO dispatcher and writes them to Compose state, keeping the previous list
 * when the fetch fails.
 */
package org.jalvator.app.city

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads matches on the IO dispatcher and stores them in `matchesState` on success.
 */
internal suspend fun loadMatches(
    active: ChatSource,
    matchesState: MutableState<List<String>>,
) {
    // This assignment runs back on the caller's context once withContext returns.
    findMatches(active)?.let { matchesState.value = it }
}

/** Fetches matches on the IO dispatcher; returns null when the fetch fails. */
internal suspend fun findMatches(active: ChatSource): List<String>? =
    withContext(Dispatchers.IO) {
        runCatching { active.matches() }.getOrNull()
    }
