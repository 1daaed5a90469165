/*
 * Keeps one status name in its own preferences file: markRemoteScheduled writes REMOTE_SCHEDULED,
 * and clear removes the key so that status reads NONE again.
 */
package org.jalvator.app.profile

import android.content.Context

/** Persists the remote lifecycle marker across process death; it never stores personal data. */
internal class DeletionStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as NONE, and an unrecognised stored name makes valueOf throw, which
     * runCatching also turns into NONE.
     */
    fun status(): DeletionStatus =
        runCatching { DeletionStatus.valueOf(prefs.getString(KEY_STATUS, DeletionStatus.NONE.name)!!) }
            .getOrDefault(DeletionStatus.NONE)

    fun markRemoteScheduled() =
        check(prefs.edit().putString(KEY_STATUS, DeletionStatus.REMOTE_SCHEDULED.name).commit()) {
            "Deletion state could not be saved"
        }

    fun clear() = check(prefs.edit().remove(KEY_STATUS).commit()) {
        "Deletion state could not be cleared"
    }

    private companion object {
        const val PREFS_NAME = "account_deletion"
        const val KEY_STATUS = "status"
    }
}
