package org.jalvator.app.transparency

import org.jalvator.app.StandInServer
import org.jalvator.app.business.E2ee
import org.jalvator.app.city.CityRepository
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.net.ServerClient
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeyTransparencyTest {
    @Test
    fun sessionsNeedTheAuthorizedLogKeyAndFollowTheGrowingLog() {
        StandInServer().use { server ->
            Bip39.installWords(File("src/main/assets/bip39_english.txt").inputStream().use(Bip39::loadWords))
            val url = server.url
            val context = RuntimeEnvironment.getApplication()
            val (alice, bob) = List(2) { Bip39.generateMnemonic().also { ServerClient.register(url, it) } }
            val bobPseudonym = IdentityDerivation.pseudonymHex(bob)
            assertTrue(CityRepository().publishBundle(url, bob, E2ee.create(bobPseudonym.take(16), 1)!!))
            val aliceEngine = E2ee.create(IdentityDerivation.pseudonymHex(alice).take(16), 1)!!
            val city = CityRepository(KeyTransparency(PrefsPinStore(context, url)) { TrustRoots.authorized(context, url, it) })
            val session = { city.ensureSession(url, alice, aliceEngine, bobPseudonym) }

            assertThrows(KeyTransparency.IdentityChangedException::class.java) { session() }
            assertThrows(IllegalArgumentException::class.java) { TrustRoots.importVerified(context, url, "not a fingerprint") }
            TrustRoots.importVerified(context, url, server.fingerprint.uppercase())
            assertTrue(session())
            // A new account grows the log past the pinned head, which then needs a consistency proof.
            ServerClient.register(url, Bip39.generateMnemonic())
            assertTrue(session())
            TrustRoots.revoke(context, url, server.fingerprint)
            assertThrows(KeyTransparency.IdentityChangedException::class.java) { session() }
        }
    }
}
