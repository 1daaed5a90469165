/*
 * Fetches level info for the mnemonic through the given LevelSource and turns any exception thrown
 * during the fetch into null.
 */
package org.jalvator.app.profile

import org.jalvator.app.net.LevelInfo

/**
 * The user's level info from [levelSource]; null if the fetch fails.
 */
internal class LevelInfoFetcher(
    private val levelSource: LevelSource,
    private val mnemonic: String,
) {
    suspend operator fun invoke(): LevelInfo? {
        return runCatching { levelSource.fetch(mnemonic) }.getOrNull()
    }
}
