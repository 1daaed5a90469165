/*
 * Publishes an edited profile and then updates the screen's shared Compose state and onboarding
 * flags from the outcome. The network step runs in PublishProfileResult on the IO dispatcher.
 * Handling of its result resumes on the caller's dispatcher. A true result records the onboarding
 * steps, marks onboarding complete and fires the optional callback, while false or a thrown
 * exception only sets a status message.
 */
package org.jalvator.app.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.city.CityRepository

internal suspend fun publishProfile(
    server: String,
    mnemonic: String,
    city: CityRepository,
    updated: Profile,
    serverUrlState: MutableState<String>,
    onboardingStore: OnboardingStore,
    context: Context,
    onPublished: (() -> Unit)?,
    adultState: MutableState<Boolean>,
    art9State: MutableState<Boolean>,
    onboardingCompleteState: MutableState<Boolean>,
    statusState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // withContext returns to the calling dispatcher, so the state writes below happen there.
    val result = withContext(Dispatchers.IO) {
        PublishProfileResult(server, mnemonic, city, updated, serverUrlState)()
    }
    result
        .onSuccess { published ->
            if (published) {
                // Adult and art9 marks follow the current consent states.
                if (adultState.value) onboardingStore.markAdultDeclared()
                if (art9State.value) onboardingStore.markArt9Consented()
                onboardingStore.markRegistered()
                onboardingStore.markPublished()
                onboardingCompleteState.value = true
                statusState.value = context.getString(R.string.profile_saved_published)
                onPublished?.invoke()
            } else {
                statusState.value = context.getString(R.string.profile_publish_failed)
            }
        }
        .onFailure { throwable ->
            statusState.value = context.getString(R.string.profile_setup_error, throwable.message ?: "")
        }
    // Reached after either result branch, so the busy flag clears on success, a false result or
    // failure.
    busyState.value = false
}
