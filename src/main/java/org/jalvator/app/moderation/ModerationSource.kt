/*
 * Declares how an identity's moderation tasks and status are fetched from a base URL with its
 * mnemonic; HTTP and JSON errors surface as exceptions.
 */
package org.jalvator.app.moderation

import org.jalvator.app.net.HttpException
import org.jalvator.app.net.ModerationStatus
import org.json.JSONException

/** Source of moderation status and tasks for an identity. */
interface ModerationSource {
    @Throws(HttpException::class, JSONException::class)
    fun tasks(baseUrl: String, mnemonic: String): List<String>?

    @Throws(HttpException::class, JSONException::class)
    fun status(baseUrl: String, mnemonic: String): ModerationStatus?
}
