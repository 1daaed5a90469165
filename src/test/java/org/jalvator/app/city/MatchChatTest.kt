package org.jalvator.app.city

import kotlinx.coroutines.runBlocking
import org.jalvator.app.R
import org.jalvator.app.StandInServer
import org.jalvator.app.moderation.REPORT_CATEGORY_IDS
import org.jalvator.app.moderation.submitReport
import org.jalvator.app.business.E2ee
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.Profile
import org.jalvator.app.transparency.KeyTransparency
import org.jalvator.app.transparency.PrefsPinStore
import org.jalvator.app.transparency.TrustRoots
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MatchChatTest {
    @Test
    fun twoUsersRegisterPublishMatchChatAndReport() = StandInServer().use { server ->
        Bip39.installWords(File("src/main/assets/bip39_english.txt").inputStream().use(Bip39::loadWords))
        val url = server.url
        val city = CityRepository()
        val alice = Bip39.generateMnemonic()
        val bob = Bip39.generateMnemonic()
        val alicePseudonym = IdentityDerivation.pseudonymHex(alice)
        val bobPseudonym = IdentityDerivation.pseudonymHex(bob)
        for ((mnemonic, name) in listOf(alice to "Alice", bob to "Bob")) {
            ServerClient.register(url, mnemonic)
            assertTrue(city.publish(url, mnemonic, Profile(name, 30, adultConfirmed = true, art9Confirmed = true)))
        }
        val cell = LocationPrivacy.cellId(52.52, 13.40)
        city.discover(url, alice, cell, null)
        city.discover(url, bob, cell, null)
        // Alice sees Bob only once he has posted his cell; then she offers him her profile key.
        city.discover(url, alice, cell, null)
        val cards = city.discover(url, bob, cell, null)
        assertEquals(listOf(alicePseudonym), cards.map { it.pseudonym })

        assertFalse(ServerClient.postConsent(url, alice, bobPseudonym))
        assertTrue(ServerClient.postConsent(url, bob, alicePseudonym))
        assertTrue(bobPseudonym in ServerClient.matches(url, alice))

        // Sessions need the stand-in's log key, imported as a user would in Settings.
        val context = RuntimeEnvironment.getApplication()
        TrustRoots.importVerified(context, url, server.fingerprint)
        val chat = CityRepository(KeyTransparency(PrefsPinStore(context, url)) { TrustRoots.authorized(context, url, it) })
        val aliceEngine = E2ee.create(alicePseudonym.take(16), 1)!!
        val bobEngine = E2ee.create(bobPseudonym.take(16), 1)!!
        assertTrue(city.publishBundle(url, alice, aliceEngine))
        assertTrue(city.publishBundle(url, bob, bobEngine))
        assertTrue(chat.send(url, alice, aliceEngine, bobPseudonym, "hello Bob"))
        assertEquals(listOf("hello Bob"), chat.receive(url, bob, bobEngine, alicePseudonym))

        val reported = runBlocking {
            submitReport(context, "chat:${alicePseudonym.take(16)}", url, bob, alicePseudonym, REPORT_CATEGORY_IDS.first(), "")
        }
        assertEquals(context.getString(R.string.report_sent), reported)
    }
}
