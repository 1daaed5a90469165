package org.jalvator.app.city

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.awaitTexts
import org.jalvator.app.click
import org.jalvator.app.clickText
import org.jalvator.app.isEnabled
import org.jalvator.app.business.E2ee
import org.jalvator.app.identity.Bip39
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.Profile
import org.jalvator.app.profile.ProfileStore
import org.jalvator.app.transparency.KeyTransparency
import org.jalvator.app.transparency.PrefsPinStore
import org.jalvator.app.transparency.TrustRoots
import org.jalvator.app.typeInto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Grants the location permission and leaves a GPS fix taken at [time] as the device's last one. */
internal fun locateDevice(latitude: Double, longitude: Double, time: Long) {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.accuracy = 10f; it.time = time
    }
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
}

/** A new user (the app) and Alice (a second instance, through the same repository) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatchScreensTest : AppStart() {
    @Test
    fun newUserPublishesAPhotoMatchesChatsAndReportsThroughTheScreens(): Unit = StandInServer().use { server ->
        val url = server.url
        val context = RuntimeEnvironment.getApplication()
        val cell = LocationPrivacy.cellId(52.52, 13.40)
        locateDevice(52.52, 13.40, System.currentTimeMillis() - LocationFreshness.MAX_AGE_MS - 1000)
        registerAs(url, "Bob")
        assertTrue(awaitTexts { texts -> texts.any { it.startsWith("Level: ") } }.any { it.startsWith("Level: ") })
        // A photo picked in Profile is encrypted, uploaded and published with the profile.
        val photo = Uri.parse("content://photos/1")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(context.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        clickText("Add photo")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        awaitTexts { "Photo uploaded." in it }
        click("profile-publish")
        assertTrue("Profile saved and published." in awaitTexts { "Profile saved and published." in it })
        // Chat sessions need the stand-in's log key, authorized as a user does in Settings.
        clickText("Settings")
        typeInto("SHA-256 fingerprint", server.fingerprint)
        clickText("Authorize fingerprint")
        awaitTexts { "Fingerprint authorized" in it }
        val bob = IdentityDerivation.pseudonymHex(IdentityStore(context).currentMnemonic())

        val alice = Bip39.generateMnemonic()
        val alicePseudonym = IdentityDerivation.pseudonymHex(alice)
        val city = CityRepository(KeyTransparency(PrefsPinStore(context, url)) { TrustRoots.authorized(context, url, it) })
        val aliceEngine = E2ee.create(alicePseudonym.take(16), 1)!!
        ServerClient.register(url, alice)
        val profile = Profile("Alice", 30, adultConfirmed = true, art9Confirmed = true)
        assertTrue(city.publish(url, alice, profile))
        assertTrue(city.publishBundle(url, alice, aliceEngine))
        city.discover(url, alice, cell, null)

        clickText("Matching")
        // A stale fix gives no cell; a fresh one does, on refresh.
        assertTrue("No location available yet." in awaitTexts { "No location available yet." in it })
        locateDevice(52.52, 13.40, System.currentTimeMillis())
        clickText("Refresh matches")
        // Alice sees the new user once the screen has posted his cell, and offers him her profile.
        awaitTexts { bob in city.discover(url, alice, cell, null).map { it.pseudonym } }
        assertEquals(1, city.discover(url, alice, cell, null).single { it.pseudonym == bob }.photos.size)
        ServerClient.postConsent(url, alice, bob)
        clickText("Refresh matches")
        awaitTexts { "Alice, 30" in it }
        clickText("Interested")
        awaitTexts { "Open chat" in it }
        // Alice's app releases her match-side profile to her matches, as its chat screen does.
        assertTrue(city.publishMatchSide(url, alice, profile))
        clickText("Open chat")
        awaitTexts { alicePseudonym.take(12) + "…" in it }
        click("conversation-$alicePseudonym")

        awaitTexts { "Message" in it }
        typeInto("Message", "hello Alice")
        clickText("Send")
        awaitTexts { "hello Alice" in it }
        assertEquals(listOf("hello Alice"), city.receive(url, alice, aliceEngine, bob))
        assertTrue(city.send(url, alice, aliceEngine, bob, "hello Bob"))
        awaitTexts { "hello Bob" in it }

        clickText("Report")
        // The category is picked through its menu; "Other" needs a note before the report goes out.
        clickText("Category")
        clickText("Other")
        awaitTexts { "Note (required)" in it }
        assertFalse(isEnabled("Send report"))
        typeInto("Note (required)", "asks for money")
        clickText("Send report")
        val texts = awaitTexts { "Report sent." in it }
        assertTrue(texts.toString(), "Report sent." in texts && "This match's profile could not be unlocked." !in texts)

        // A message that arrives while the chat is closed shows as unread in the list.
        click("chat-back")
        assertTrue(city.send(url, alice, aliceEngine, bob, "still there?"))
        clickText("Refresh matches")
        assertTrue(listOf("Unread", "1").all { it in awaitTexts { "Unread" in it } })
        // Unmatching from the conversation list ends the match on both sides.
        awaitTexts { "Unmatch" in it }
        clickText("Unmatch")
        awaitTexts { "Unmatch?" in it }
        clickText("Unmatch")
        awaitTexts { alicePseudonym.take(12) + "…" !in it }
        assertEquals(emptyList<String>(), ServerClient.matches(url, alice))

        // Removing the photo in Profile deletes its blob on the server too.
        val blob = ProfileStore(context).load()!!.photos.single().blobId
        clickText("Profile")
        clickText("Remove photo")
        assertTrue("No photos yet." in awaitTexts { "Photo removed." in it })
        assertThrows(Exception::class.java) { ServerClient.downloadMedia(url, alice, blob) }
    }
}
