/*
 * The three appearance choices, kept in AppSettings by constant name.
 */
package org.jalvator.app.settings

/** User-selectable appearance; SYSTEM follows the OS theme. */
enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
