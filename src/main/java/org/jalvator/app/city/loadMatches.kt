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
    val result = withContext(Dispatchers.IO) {
        runCatching { active.matches() }
    }
    // This assignment runs back on the caller's context once withContext returns.
    result.onSuccess { matchesState.value = it }
}
