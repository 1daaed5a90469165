package org.jalvator.app.moderation

import kotlinx.coroutines.runBlocking
import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.awaitTexts
import org.jalvator.app.city.syncPendingReportKeys
import org.jalvator.app.clickText
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.net.ServerClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's user moderates a report that Bob (a second instance, through the same code) files on Alice. */
@RunWith(RobolectricTestRunner::class)
class ModerationTest : AppStart() {
    @Test
    fun moderatorReadsTheEvidenceAndUpholdsTheReport() = StandInServer().use { server ->
        val url = server.url
        val context = RuntimeEnvironment.getApplication()
        registerAs(url, "Carol")
        val (alice, bob) = List(2) { Bip39.generateMnemonic().also { ServerClient.register(url, it) } }
        val subject = IdentityDerivation.pseudonymHex(alice)
        val evidenceId = "chat:${subject.take(16)}"
        val reported = runBlocking { submitReport(context, evidenceId, url, bob, subject, REPORT_CATEGORY_IDS.first(), "") }
        assertEquals("Report sent.", reported)

        clickText("Moderation")
        awaitTexts { evidenceId in it }
        clickText("Review")
        awaitTexts { "assigned, key published" in it }
        // Bob's app wraps the evidence key for the key the reviewer has just published.
        assertEquals(1, runBlocking { syncPendingReportKeys(context, url, bob) })
        clickText("Review decrypted evidence")
        val evidence = awaitTexts { "decrypted" in it }
        assertTrue(evidence.toString(), evidence.any { evidenceId in it && it != evidenceId })
        clickText("Uphold report")
        val texts = awaitTexts { "upheld" in it }
        assertTrue(texts.toString(), "upheld" in texts)
    }
}
