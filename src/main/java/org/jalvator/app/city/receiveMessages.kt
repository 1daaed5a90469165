/*
 * Fetches messages for one peer from the repository and turns any thrown exception into an empty
 * list.
 */
package org.jalvator.app.city

import org.jalvator.app.business.E2ee

/** Receives messages for `current`; returns empty on any failure. */
internal suspend fun receiveMessages(
    repository: CityRepository,
    serverUrl: String,
    mnemonic: String,
    handle: E2ee.Handle,
    current: String,
): List<String> = runCatching {
    repository.receive(serverUrl, mnemonic, handle, current)
}.getOrDefault(emptyList())
