/*
 * Lists every selectable language with the tag used to build its locale and its name written in
 * that language, and turns a stored tag back into an entry.
 */
package org.jalvator.app.settings

/** User-selectable app language; [tag] is null for "follow system". */
enum class AppLanguage(val tag: String?, val endonym: String) {
    SYSTEM(null, "System"),
    BULGARIAN("bg", "Български"),
    CZECH("cs", "Čeština"),
    DANISH("da", "Dansk"),
    GERMAN("de", "Deutsch"),
    GREEK("el", "Ελληνικά"),
    ENGLISH("en", "English"),
    SPANISH("es", "Español"),
    ESTONIAN("et", "Eesti"),
    FINNISH("fi", "Suomi"),
    FRENCH("fr", "Français"),
    IRISH("ga", "Gaeilge"),
    CROATIAN("hr", "Hrvatski"),
    HUNGARIAN("hu", "Magyar"),
    ITALIAN("it", "Italiano"),
    LITHUANIAN("lt", "Lietuvių"),
    LATVIAN("lv", "Latviešu"),
    MALTESE("mt", "Malti"),
    DUTCH("nl", "Nederlands"),
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    ROMANIAN("ro", "Română"),
    SLOVAK("sk", "Slovenčina"),
    SLOVENIAN("sl", "Slovenščina"),
    SWEDISH("sv", "Svenska");

    companion object {
        /**
         * Null and unknown tags both give SYSTEM; for example "xx" matches no entry, so fromTag
         * returns SYSTEM.
         */
        fun fromTag(tag: String?): AppLanguage = entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}
