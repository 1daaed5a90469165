/*
 * Lets level lookups be swapped; fetch may throw HttpException or JSONException to its caller.
 */
package org.jalvator.app.profile

import org.jalvator.app.net.HttpException
import org.jalvator.app.net.LevelInfo
import org.json.JSONException

/**
 * Fetches the level information for a mnemonic.
 */
interface LevelSource {
    @Throws(HttpException::class, JSONException::class)
    fun fetch(mnemonic: String): LevelInfo?
}
