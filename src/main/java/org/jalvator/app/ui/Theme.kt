/*
 * Builds the app's Material 3 colour theme from colour resources and wraps composable content in
 * it. JalvatorTheme picks a light or dark scheme, either from a saved AppThemeMode or from a
 * Boolean the caller supplies. It then passes that scheme to MaterialTheme. The scheme builders
 * are read again on each composition, so any change to a colour resource shows up the next time
 * this composes.
 */
package org.jalvator.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import org.jalvator.app.R
import org.jalvator.app.settings.AppThemeMode

/**
 * Colour roles not listed here keep the library defaults of lightColorScheme. mdb_on_primary is
 * reused for onTertiary and onError, and onSurface reuses the background's on-colour, so changing
 * one of these resources changes several roles at once.
 */
@Composable
private fun lightScheme(): ColorScheme =
    lightColorScheme(
        primary = colorResource(R.color.mdb_primary),
        onPrimary = colorResource(R.color.mdb_on_primary),
        primaryContainer = colorResource(R.color.mdb_primary_container),
        onPrimaryContainer = colorResource(R.color.mdb_on_primary_container),
        secondary = colorResource(R.color.mdb_secondary),
        onSecondary = colorResource(R.color.mdb_on_secondary),
        tertiary = colorResource(R.color.mdb_info),
        onTertiary = colorResource(R.color.mdb_on_primary),
        background = colorResource(R.color.mdb_light_bg),
        onBackground = colorResource(R.color.mdb_light_on_bg),
        surface = colorResource(R.color.mdb_light_surface),
        onSurface = colorResource(R.color.mdb_light_on_bg),
        surfaceVariant = colorResource(R.color.mdb_light_surface_variant),
        onSurfaceVariant = colorResource(R.color.mdb_light_on_surface_variant),
        outline = colorResource(R.color.mdb_light_outline),
        error = colorResource(R.color.mdb_danger),
        onError = colorResource(R.color.mdb_on_primary),
    )

/**
 * Mirrors lightScheme role for role but uses the _dark resources, including the same reuse of
 * on-colours. A role added to one builder should usually be added to the other too.
 */
@Composable
private fun darkScheme(): ColorScheme =
    darkColorScheme(
        primary = colorResource(R.color.mdb_primary_dark),
        onPrimary = colorResource(R.color.mdb_on_primary_dark),
        primaryContainer = colorResource(R.color.mdb_primary_container_dark),
        onPrimaryContainer = colorResource(R.color.mdb_on_primary_container_dark),
        secondary = colorResource(R.color.mdb_secondary_dark),
        onSecondary = colorResource(R.color.mdb_on_secondary_dark),
        tertiary = colorResource(R.color.mdb_info_dark),
        onTertiary = colorResource(R.color.mdb_on_primary_dark),
        background = colorResource(R.color.mdb_dark_bg),
        onBackground = colorResource(R.color.mdb_dark_on_bg),
        surface = colorResource(R.color.mdb_dark_surface),
        onSurface = colorResource(R.color.mdb_dark_on_bg),
        surfaceVariant = colorResource(R.color.mdb_dark_surface_variant),
        onSurfaceVariant = colorResource(R.color.mdb_dark_on_surface_variant),
        outline = colorResource(R.color.mdb_dark_outline),
        error = colorResource(R.color.mdb_danger_dark),
        onError = colorResource(R.color.mdb_on_primary_dark),
    )

@Composable
fun JalvatorTheme(
    mode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The system setting is read for every mode, but only SYSTEM uses it. For example, DARK on a
    // device in light mode still gives darkTheme = true.
    val systemDark = isSystemInDarkTheme()
    val darkTheme = when (mode) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    // Only one scheme is built per composition, so the other builder's resources are never read.
    val scheme = if (darkTheme) darkScheme() else lightScheme()
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Variant for callers that already know whether to use the dark scheme. */
@Composable
fun JalvatorTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // Skips the mode lookup and goes straight to the same scheme builders, so both overloads
    // always produce the same colours for the same dark or light choice.
    val scheme = if (darkTheme) darkScheme() else lightScheme()
    MaterialTheme(colorScheme = scheme, content = content)
}
