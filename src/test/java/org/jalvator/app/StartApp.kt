package org.jalvator.app

import org.jalvator.app.config.ServerConfig
import org.jalvator.stub.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: runs MainActivity under Robolectric (the app's host here), pointed
 * through ServerConfig at the server given as -Dapp.server, and prints what the first screen
 * shows. Not picked up by `mvn test` on its own; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        ServerConfig.write(RuntimeEnvironment.getApplication(), System.getProperty("app.server").orEmpty())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val texts = awaitTexts { it.isNotEmpty() && it != listOf("Jalvator") }
        println("MainActivity shows: " + texts.joinToString(" | "))
    }
}
