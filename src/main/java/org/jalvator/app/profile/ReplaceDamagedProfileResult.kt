/*
 * Wipes the stored profile, then saves and returns a fresh default Profile; any exception or
 * failed save becomes a failed Result.
 */
package org.jalvator.app.profile

import android.content.Context
import org.jalvator.app.R

internal fun replaceDamagedProfileResult(profileStore: ProfileStore, context: Context): Result<Profile> = runCatching {
    profileStore.wipe()
    val replacement = Profile()
    if (!profileStore.save(replacement)) error(context.getString(R.string.profile_profile_saved_error))
    replacement
}
