/*
 * Tries to sync pending report keys, then counts local pending evidence ids, and returns the pair
 * (uploaded, pending).
 */
package org.jalvator.app.city

import android.content.Context
import org.jalvator.app.moderation.listPendingEvidenceIds

/**
 * Best-effort sync of pending reports keys + returns the local pending count.
 */
internal suspend fun syncAndCountPendingEvidence(
    context: Context,
    serverUrl: String,
    mnemonic: String,
): Pair<Int, Int> {
    // A failed sync yields 0 uploaded, but the local count is still taken.
    val uploaded = runCatching { syncPendingReportKeys(context, serverUrl, mnemonic) }
        .getOrDefault(0)
    val pendingCount = listPendingEvidenceIds(context).size
    return Pair(uploaded, pendingCount)
}
