/*
 * Ensures a session with one peer through the repository, returning its Boolean and letting any
 * thrown exception reach the caller.
 */
package org.jalvator.app.city

import org.jalvator.app.business.E2ee

/** Ensures a session with `current`; failures are thrown to the caller. */
internal suspend fun verifyIdentity(
    repository: CityRepository,
    serverUrl: String,
    mnemonic: String,
    handle: E2ee.Handle,
    current: String,
): Boolean = repository.ensureSession(serverUrl, mnemonic, handle, current)
