/*
 * Answers each fetch by calling ServerClient.levelMe with the configured base URL and the caller's
 * mnemonic.
 */
package org.jalvator.app.profile

import org.jalvator.app.net.LevelInfo
import org.jalvator.app.net.ServerClient

/**
 * Live [LevelSource]: fetches the level report from the server using the
 * given mnemonic.
 */
class ServerLevelSource(private val baseUrl: String) : LevelSource {
    override fun fetch(mnemonic: String): LevelInfo? = ServerClient.levelMe(baseUrl, mnemonic)
}
