/*
 * Creates an E2EE identity only when the store reports no saved state, saves it, and then closes
 * it, so later calls do nothing once state exists.
 */
package org.jalvator.app.profile

import org.jalvator.app.business.E2ee
import org.jalvator.app.business.E2eeStore

/**
 * Creates and stores the E2EE identity when none is stored yet, using at most the first
 * 16 characters of the pseudonym.
 */
internal class E2eeInitializer(private val e2eeStore: E2eeStore, private val pseudonym: String) {
    suspend operator fun invoke() {
        if (!e2eeStore.hasState()) {
            // take(16) leaves shorter pseudonyms whole, and a null from create skips saving.
            E2ee.create(pseudonym.take(16), 1)?.use {
                e2eeStore.save(it)
            }
        }
    }
}
