/*
 * Records the server URL in shared state, registers the mnemonic with that server, and publishes
 * the profile. Any thrown exception becomes a failed Result.
 */
package org.jalvator.app.profile

import androidx.compose.runtime.MutableState
import org.jalvator.app.city.CityRepository
import org.jalvator.app.net.ServerClient

/** Stores the server URL, then registers and publishes the profile card. */
internal class PublishProfileResult(
    private val server: String,
    private val mnemonic: String,
    private val repository: CityRepository,
    private val profile: Profile,
    private val serverUrlState: MutableState<String>,
) {
    suspend operator fun invoke(): Result<Boolean> = runCatching {
        // The URL is stored before registering, so it stays set even if registration or publishing
        // then fails.
        serverUrlState.value = server
        ServerClient.register(baseUrl = server, mnemonic = mnemonic)
        // The Boolean from publish becomes the success value, so false is still a successful
        // Result.
        repository.publish(baseUrl = server, mnemonic = mnemonic, profile = profile)
    }
}
