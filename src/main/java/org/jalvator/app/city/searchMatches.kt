/*
 * Publishes the key bundle and, when a profile exists, its match side, then fetches matches from
 * the chat source; only a failing fetch reaches the caller, as a thrown exception.
 */
package org.jalvator.app.city

import org.jalvator.app.business.E2ee
import org.jalvator.app.profile.Profile

/**
 * Publishes keys + match row, then asks `active` for matches.
 * Failures of the publish steps are ignored; a failing fetch throws.
 */
internal suspend fun searchMatches(
    city: CityRepository,
    serverUrl: String,
    mnemonic: String,
    handle: E2ee.Handle,
    profile: Profile?,
    active: ChatSource,
): List<String> {
    runCatching { city.publishBundle(serverUrl, mnemonic, handle) }
    // A null profile skips this publish.
    runCatching { profile?.let { city.publishMatchSide(serverUrl, mnemonic, it) } }
    // Failures of the fetch propagate to the caller.
    return active.matches()
}
