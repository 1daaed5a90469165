/*
 * Registers a user and then clears the onboarding marks while the shell stays open. The Matching
 * tab then treats the profile as unpublished and shows its gate, and the gate's button must lead
 * to the Profile tab.
 */
package org.jalvator.app.city

import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.awaitTexts
import org.jalvator.app.clickText
import org.jalvator.app.profile.OnboardingStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiscoverGateTest : AppStart() {
    @Test
    fun gateButtonOfAnUnpublishedProfileOpensTheProfileTab() = StandInServer().use { server ->
        registerAs(server.url, "Erin")
        // The open shell stays while the onboarding marks, the published one among them, are gone.
        OnboardingStore(RuntimeEnvironment.getApplication()).clear()
        clickText("Matching")
        awaitTexts { "Create your profile" in it && "Your profile" !in it }
        // After this tap, the Profile tab shows and the gate text is gone.
        clickText("Create your profile")
        val texts = awaitTexts { "Your profile" in it }
        assertTrue(texts.toString(), "Your profile" in texts && "Create your profile" !in texts)
    }
}
