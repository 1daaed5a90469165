/*
 * Calls a suspending report callback, then waits the interval, and repeats until the calling
 * coroutine is cancelled.
 */
package org.jalvator.app.net

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Runs [run]'s report periodically while the calling coroutine stays active. */
object ForegroundActivityReporter {
    suspend fun run(
        intervalMillis: Long = 5 * 60_000,
        report: suspend () -> Unit,
    ) {
        // A zero or negative interval throws IllegalArgumentException before any report runs.
        require(intervalMillis > 0)
        while (currentCoroutineContext().isActive) {
            try {
                report()
            } catch (_: IOException) {
                // A failed report is skipped; the next one follows after the interval.
            }
            // If the coroutine is cancelled during this wait, delay throws and the loop ends.
            delay(intervalMillis)
        }
    }
}
