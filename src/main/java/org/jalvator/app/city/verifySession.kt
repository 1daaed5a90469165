/*
 * Ensures a session with one peer through the repository, returning its Boolean as success or any
 * thrown exception as a failure.
 */
package org.jalvator.app.city

import org.jalvator.app.business.E2ee

/** Ensures a session with `current`; failures are wrapped in the result. */
internal suspend fun verifySession(
    repository: CityRepository,
    serverUrl: String,
    mnemonic: String,
    handle: E2ee.Handle,
    current: String,
): Result<Boolean> = runCatching {
    repository.ensureSession(serverUrl, mnemonic, handle, current)
}
