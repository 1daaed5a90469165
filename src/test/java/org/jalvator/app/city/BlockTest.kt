package org.jalvator.app.city

import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.awaitTexts
import org.jalvator.app.clickText
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.Profile
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlockTest : AppStart() {
    @Test
    fun blockedCandidateLeavesTheScreenAndNoLongerSeesTheUser(): Unit = StandInServer().use { server ->
        val url = server.url
        val context = RuntimeEnvironment.getApplication()
        // A fresh fix in the same cell as Alice's lets the matching screen post Bob's cell.
        locateDevice(48.14, 11.58, System.currentTimeMillis())
        registerAs(url, "Bob")
        val bob = IdentityDerivation.pseudonymHex(IdentityStore(context).currentMnemonic())
        val alice = Bip39.generateMnemonic()
        val city = CityRepository()
        ServerClient.register(url, alice)
        assertTrue(city.publish(url, alice, Profile("Alice", 30, adultConfirmed = true, art9Confirmed = true)))
        val cell = LocationPrivacy.cellId(48.14, 11.58)
        city.discover(url, alice, cell, null)

        clickText("Matching")
        // Bob refreshes only once his cell has reached the server, so her card can show up.
        awaitTexts { bob in city.discover(url, alice, cell, null).map { it.pseudonym } }
        clickText("Refresh matches")
        awaitTexts { "Alice, 30" in it }
        clickText("Block")
        awaitTexts { "Block this person?" in it }
        // The second Block press confirms the dialog that the first one opened.
        clickText("Block")
        val texts = awaitTexts { "Alice, 30" !in it }
        assertTrue(texts.toString(), "Alice, 30" !in texts)
        assertTrue(city.discover(url, alice, cell, null).none { it.pseudonym == bob })
    }
}
