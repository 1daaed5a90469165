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
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    private fun startShowing(url: String): List<String> {
        ServerConfig.write(RuntimeEnvironment.getApplication(), url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return awaitTexts(activity.window.decorView) { texts -> texts.isNotEmpty() && texts != listOf("Jalvator") }
    }

    @Test
    fun newUserReachesRegistrationAgainstTheStandInServer() = StandInServer().use { server ->
        val texts = startShowing(server.url)
        assertTrue(texts.toString(), "Create account" in texts)
    }

    @Test
    fun unreachableServerShowsOfflineWithRetry() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val texts = startShowing("http://localhost:$closedPort")
        assertTrue(texts.toString(), "No server connection" in texts)
    }
}
