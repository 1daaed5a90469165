package org.jalvator.app

import org.jalvator.app.config.ServerConfig
import org.jalvator.stub.AndroidKeyStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.view.View
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    private fun startShowing(url: String): List<String> = awaitTexts(start(url)) { texts -> texts.isNotEmpty() && texts != listOf("Jalvator") }

    private fun start(url: String): View {
        ServerConfig.write(RuntimeEnvironment.getApplication(), url)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
    }

    @Test
    fun newUserReachesRegistrationAgainstTheStandInServer() = StandInServer().use { server ->
        val texts = startShowing(server.url)
        assertTrue(texts.toString(), "Create account" in texts)
    }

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

    @Test
    fun unreachableServerShowsOfflineWithRetry() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val texts = startShowing("http://localhost:$closedPort")
        assertTrue(texts.toString(), "No server connection" in texts)
    }
}
