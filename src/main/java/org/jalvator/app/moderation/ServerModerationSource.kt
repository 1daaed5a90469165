/*
 * Implements ModerationSource by passing the base URL and mnemonic straight to ServerClient, with
 * no caching or change to the result.
 */
package org.jalvator.app.moderation

import org.jalvator.app.net.HttpException
import org.jalvator.app.net.ModerationStatus
import org.jalvator.app.net.ServerClient
import org.json.JSONException

/** Source of server-derived moderation status and tasks. */
class ServerModerationSource : ModerationSource {
    /**
     * HTTP and JSON failures from the server call reach the caller unchanged.
     */
    @Throws(HttpException::class, JSONException::class)
    override fun status(baseUrl: String, mnemonic: String): ModerationStatus? =
        ServerClient.moderationStatus(baseUrl, mnemonic)

    @Throws(HttpException::class, JSONException::class)
    override fun tasks(baseUrl: String, mnemonic: String): List<String>? =
        ServerClient.moderationTasks(baseUrl, mnemonic)
}
