package org.jalvator.app.settings

import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.awaitTexts
import org.jalvator.app.click
import org.jalvator.app.clickText
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.net.ServerClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest : AppStart() {
    @Test
    fun deletingTheAccountRemovesItOnTheServerAndReturnsToRegistration() = StandInServer().use { server ->
        registerAs(server.url, "Dana")
        val identities = IdentityStore(RuntimeEnvironment.getApplication())
        val pseudonym = IdentityDerivation.pseudonymHex(identities.currentMnemonic())
        assertNotNull(ServerClient.identityX25519(server.url, pseudonym))
        clickText("Settings")
        click("delete-account")
        click("confirm-delete")
        val texts = awaitTexts { "Create account" in it }
        assertTrue(texts.toString(), "Create account" in texts)
        assertNull(ServerClient.identityX25519(server.url, pseudonym))

        // Registering again in the same activity runs the shell under the new identity.
        register("Dana")
        val mnemonic = identities.currentMnemonic()
        assertNotEquals(pseudonym, IdentityDerivation.pseudonymHex(mnemonic))
        awaitTexts { ServerClient.levelMe(server.url, mnemonic)?.contributions?.get("activity") == 5 }
        assertEquals(5, ServerClient.levelMe(server.url, mnemonic)!!.contributions["activity"])
    }
}

@RunWith(RobolectricTestRunner::class)
class FailedDeletionTest : AppStart() {
    @Test
    fun aFailedRemoteRequestKeepsTheDeleteActionAndSaysItFailed() {
        StandInServer().use { server -> registerAs(server.url, "Erin") }
        clickText("Settings")
        click("delete-account")
        click("confirm-delete")
        val texts = awaitTexts { texts -> texts.any { it.startsWith("Deleting the account failed") } }
        assertTrue(texts.toString(), "Deletion pending" !in texts)
        assertTrue(IdentityStore(RuntimeEnvironment.getApplication()).hasIdentity())
    }
}
