/*
 * Submits a dismiss vote with the fixed reason "moderator decision" through ServerClient,
 * returning its Boolean result.
 */
package org.jalvator.app.moderation

import org.jalvator.app.net.ServerClient

fun dismissVoteOk(serverUrl: String, mnemonic: String, task: String): Boolean =
    ServerClient.moderationVote(
        serverUrl, mnemonic, task, "dismiss", "moderator decision"
    )
