/*
 * Sets the shared server URL, registers the mnemonic there, and publishes the profile through the
 * repository. An exception from any step is returned as a failed Result rather than thrown.
 */
package org.jalvator.app.profile

import androidx.compose.runtime.MutableState
import org.jalvator.app.city.CityRepository
import org.jalvator.app.net.ServerClient

/**
 * Suspend wrapper for the publish path:
 *  1. Stores the server URL.
 *  2. Registers and publishes the profile card.
 */
internal class PublishProfileResultAlt(
    private val server: String,
    private val mnemonic: String,
    private val repository: CityRepository,
    private val profile: Profile,
    private val serverUrlState: MutableState<String>,
) {
    suspend operator fun invoke(): Result<Boolean> = runCatching {
        // This assignment happens first and is not undone when a later step throws.
        serverUrlState.value = server
        // The return value of register is ignored; only an exception from it prevents the publish
        // step.
        ServerClient.register(baseUrl = server, mnemonic = mnemonic)
        repository.publish(baseUrl = server, mnemonic = mnemonic, profile = profile)
    }
}
