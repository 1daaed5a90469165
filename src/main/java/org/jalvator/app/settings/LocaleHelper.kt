/*
 * Pushes an AppLanguage into the running app, choosing between the per-app locale service and
 * direct configuration changes by Android version.
 */
package org.jalvator.app.settings

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LocaleHelper {

    /**
     * Apply [language] app-wide. On API 33+ the system LocaleManager persists the choice
     * and drives per-app locale; on older APIs we set the default locale and update the
     * configuration directly.
     */
    fun apply(context: Context, language: AppLanguage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null tag means following the system, which on API 33+ is expressed as an empty
            // locale list.
            val locales = if (language.tag == null) {
                LocaleList.getEmptyLocaleList()
            } else {
                LocaleList.forLanguageTags(language.tag)
            }
            context.getSystemService(LocaleManager::class.java)?.applicationLocales = locales
        } else {
            // A null tag follows the device language, which the system resources still hold.
            val locale = language.tag?.let(Locale::forLanguageTag)
                ?: Resources.getSystem().configuration.locales[0]
            // setDefault changes the locale for the whole process, so locale-dependent formatting
            // outside the UI changes too.
            Locale.setDefault(locale)
            // The shared configuration is changed in place and then written back with
            // updateConfiguration, so the resources resolve against the new locale.
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        }
    }
}
