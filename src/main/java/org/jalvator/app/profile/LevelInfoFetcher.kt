/*
 * Fetches level info for the mnemonic through the given LevelSource and turns any exception thrown
 * during the fetch into null.
 */
package org.jalvator.app.profile

import org.jalvator.app.net.LevelInfo

/**
 * The user's level info from [activeLevel]; null if the fetch fails.
 */
internal class LevelInfoFetcher(
    private val activeLevel: LevelSource,
    private val mnemonic: String,
) {
    suspend operator fun invoke(): LevelInfo? {
        return runCatching { activeLevel.fetch(mnemonic) }.getOrNull()
    }
}
