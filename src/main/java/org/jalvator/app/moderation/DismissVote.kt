/*
 * Casts a dismiss vote on a moderation task, publishing progress and outcome under that task's
 * key.
 */
package org.jalvator.app.moderation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun dismissVote(
    taskState: SnapshotStateMap<String, String>, task: String,
    serverUrl: String, mnemonic: String,
) {
    taskState[task] = "voting..."
    // The request runs on the IO dispatcher; its Boolean picks the final label.
    val ok = withContext(Dispatchers.IO) { dismissVoteOk(serverUrl, mnemonic, task) }
    taskState[task] = if (ok) "dismissed" else "vote failed"
}
