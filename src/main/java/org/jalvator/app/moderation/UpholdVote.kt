/*
 * Casts an uphold vote on a moderation task, tracking its status in a map keyed by task.
 */
package org.jalvator.app.moderation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalvator.app.net.ServerClient

suspend fun upholdVote(
    taskState: SnapshotStateMap<String, String>, task: String,
    serverUrl: String, mnemonic: String,
) {
    // Set first so observers see the pending state immediately.
    taskState[task] = "voting..."
    val ok = withContext(Dispatchers.IO) { upholdVoteOk(serverUrl, mnemonic, task) }
    taskState[task] = if (ok) "upheld" else "vote failed"
}

/** Submits an uphold vote with the fixed reason "moderator decision"; true on success. */
fun upholdVoteOk(serverUrl: String, mnemonic: String, task: String): Boolean =
    ServerClient.moderationVote(serverUrl, mnemonic, task, "uphold", "moderator decision")
