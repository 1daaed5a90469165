package org.jalvator.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs MainActivity under Robolectric (the app's host here), pointed
 * through ServerConfig at the server given as -Dapp.server, and prints what the first screen
 * shows. Not picked up by `mvn test` on its own; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppStart() {
    @Test
    fun start() {
        val texts = startShowing(System.getProperty("app.server").orEmpty())
        println("MainActivity shows: " + texts.joinToString(" | "))
    }
}
