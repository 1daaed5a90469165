/*
 * Runs the publish step on the IO dispatcher and maps its outcome onto UI state. A true result
 * marks every onboarding step, sets completion and a success message, and calls the optional
 * callback. A false result or an exception only sets a status message, and the busy flag is
 * cleared afterwards in every case.
 */
package org.jalvator.app.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.city.CityRepository

/**
 * Publishes the profile on the IO dispatcher, then records the onboarding steps on
 * success, updates the status text and clears the busy flag.
 */
internal class PublishProfileSaver(
    private val server: String,
    private val mnemonic: String,
    private val repository: CityRepository,
    private val profile: Profile,
    private val serverUrlState: MutableState<String>,
    private val onboardingStore: OnboardingStore,
    private val context: Context,
    private val onPublished: (() -> Unit)?,
    private val onboardingCompleteState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Only the network work moves to IO; the state updates below run in the caller's context.
        val result = withContext(Dispatchers.IO) {
            PublishProfileResult(server, mnemonic, repository, profile, serverUrlState).invoke()
        }
        // An exception without a message is formatted with an empty argument.
        result.onSuccess { ok ->
            if (ok) {
                // The four onboarding marks are set only when publish returned true; a false or
                // failed publish leaves them unchanged.
                onboardingStore.markAdultDeclared()
                onboardingStore.markArt9Consented()
                onboardingStore.markRegistered()
                onboardingStore.markPublished()
                onboardingCompleteState.value = true
                statusState.value = context.getString(R.string.profile_saved_published)
                // onPublished may be null; when present it runs after the status and completion
                // state are set.
                onPublished?.invoke()
            } else {
                statusState.value = context.getString(R.string.profile_publish_failed)
            }
        }.onFailure { e ->
            statusState.value = context.getString(R.string.profile_setup_error, e.message ?: "")
        }
        // Runs after either branch, since publish exceptions are held in the Result.
        busyState.value = false
    }
}
