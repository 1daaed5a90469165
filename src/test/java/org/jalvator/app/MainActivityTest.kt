package org.jalvator.app

import org.jalvator.app.config.ServerConfig
import org.jalvator.stub.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.net.ServerSocket

/** Starts MainActivity pointed at [url]; one test a class, as each class gets a JVM of its own. */
abstract class AppStart {
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /**
     * An open dropdown's popup asks for a frame on every frame. Unpaused, Robolectric moves the clock
     * on at each frame request and runs the frame at once, so idling the looper never ends; paused,
     * each frame waits its frame delay on the looper's clock.
     */
    @Before
    fun pauseChoreographer() = ShadowChoreographer.setPaused(true)

    @After
    fun closeActivity() { controller?.pause()?.stop()?.destroy() }

    val activity: MainActivity get() = controller!!.get()

    fun start(url: String) {
        ServerConfig.write(RuntimeEnvironment.getApplication(), url)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun startShowing(url: String): List<String> {
        start(url)
        return awaitTexts { texts -> texts.isNotEmpty() && texts != listOf("Jalvator") }
    }

    /** Creates the first profile as a new user does; the shell opens once it is published. */
    fun registerAs(url: String, name: String): List<String> {
        start(url)
        return register(name)
    }

    /** Fills in and publishes the registration screen shown now. */
    fun register(name: String): List<String> {
        awaitTexts { "Create account" in it }
        type("profile-name", name)
        click("profile-adult")
        click("profile-art9")
        click("profile-publish")
        return awaitTexts { "Settings" in it }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppStart() {
    @Test
    fun newUserReachesRegistrationAgainstTheStandInServer() = StandInServer().use { server ->
        val texts = startShowing(server.url)
        assertTrue(texts.toString(), "Create account" in texts)
    }
}

@RunWith(RobolectricTestRunner::class)
class RegistrationTest : AppStart() {
    @Test
    fun createdProfileRegistersAndOpensTheShell() = StandInServer().use { server ->
        start(server.url)
        awaitTexts { "Create account" in it }
        // Publishing stops at the first missing requirement and stays on registration.
        click("profile-publish")
        assertTrue("Please enter a name." in awaitTexts { "Please enter a name." in it })
        type("profile-name", "Alice")
        click("profile-adult")
        click("profile-publish")
        assertTrue("Please give consent for sensitive data." in awaitTexts { "Please give consent for sensitive data." in it })
        click("profile-art9")
        click("profile-publish")
        val texts = awaitTexts { "Settings" in it }
        assertTrue(texts.toString(), listOf("Matching", "Messages", "Moderation", "Profile", "Settings").all { it in texts })
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineStartTest : AppStart() {
    @Test
    fun unreachableServerShowsOfflineUntilARetryReachesIt() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val texts = startShowing("http://localhost:$closedPort")
        assertTrue(texts.toString(), "No server connection" in texts && "Retry" in texts.joinToString())
        StandInServer(closedPort).use {
            clickText("Retry")
            assertTrue("Create account" in awaitTexts { "Create account" in it })
        }
    }
}
