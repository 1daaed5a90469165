package org.jalvator.app

import android.view.View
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
import java.net.ServerSocket

/** Starts MainActivity pointed at [url]; one test a class, as each class gets a JVM of its own. */
abstract class AppStart {
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @After
    fun closeActivity() { controller?.pause()?.stop()?.destroy() }

    fun start(url: String): View {
        ServerConfig.write(RuntimeEnvironment.getApplication(), url)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get().window.decorView
    }

    fun startShowing(url: String): List<String> =
        awaitTexts(start(url)) { texts -> texts.isNotEmpty() && texts != listOf("Jalvator") }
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
        val root = start(server.url)
        awaitTexts(root) { "Create account" in it }
        type(root, "profile-name", "Alice")
        click(root, "profile-adult")
        click(root, "profile-art9")
        click(root, "profile-publish")
        val texts = awaitTexts(root) { "Settings" in it }
        assertTrue(texts.toString(), listOf("Matching", "Messages", "Moderation", "Profile", "Settings").all { it in texts })
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineStartTest : AppStart() {
    @Test
    fun unreachableServerShowsOfflineWithRetry() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val texts = startShowing("http://localhost:$closedPort")
        assertTrue(texts.toString(), "No server connection" in texts && "Retry" in texts.joinToString())
    }
}
