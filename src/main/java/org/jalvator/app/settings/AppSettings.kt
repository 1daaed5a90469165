/*
 * Saves the chosen language and theme in a private SharedPreferences file and reads them back,
 * giving SYSTEM for anything missing or unknown.
 */
package org.jalvator.app.settings

import android.content.Context

class AppSettings(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun language(): AppLanguage = AppLanguage.fromTag(prefs.getString(KEY_LANGUAGE, null))

    fun setLanguage(language: AppLanguage) {
        // SYSTEM has a null tag, and putString with null removes the key, so language() then reads
        // null and returns SYSTEM.
        prefs.edit().putString(KEY_LANGUAGE, language.tag).apply()
    }

    fun theme(): AppThemeMode =
        AppThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_THEME, null) }
            ?: AppThemeMode.SYSTEM

    fun setTheme(mode: AppThemeMode) {
        prefs.edit().putString(KEY_THEME, mode.name).apply()
    }

    /** Remove every stored setting in one step. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "app_settings"
        const val KEY_LANGUAGE = "language"
        const val KEY_THEME = "theme"
    }
}
