package org.jalvator.app.settings

import android.app.LocaleManager
import org.jalvator.app.AppStart
import org.jalvator.app.StandInServer
import org.jalvator.app.click
import org.jalvator.app.clickText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PickersTest : AppStart() {
    @Test
    fun themeAndLanguageArePickedThroughTheirMenus() = StandInServer().use { server ->
        val context = RuntimeEnvironment.getApplication()
        registerAs(server.url, "Fay")
        clickText("Settings")
        click("theme-picker")
        clickText("Dark")
        click("language-picker")
        clickText("Deutsch")
        assertEquals(AppThemeMode.DARK, AppSettings(context).theme())
        assertEquals(AppLanguage.GERMAN, AppSettings(context).language())
        assertEquals("de", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }
}
