/*
 * Renders the settings screen as one scrolling column. It holds language and theme pickers that
 * save through AppSettings and report each choice to callbacks, fixed notifications and legal
 * text, the configured server with a fingerprint field to authorize or revoke a transparency trust
 * root, and, when an account exists, account deletion. Deletion runs the driver's
 * deleteRemoteThenWipeLocal in a coroutine after a confirmation dialog. A failure once the server
 * has scheduled the deletion switches the section to a retry state. The shared Compose states
 * busy, serverStatus and deletionPendingLocalWipe link the buttons, the dialog and the status line.
 */
package org.jalvator.app.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jalvator.app.R
import org.jalvator.app.config.ServerConfig
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.profile.AccountDeletionDriver
import org.jalvator.app.profile.AndroidAccountDeletionDriver
import org.jalvator.app.profile.DeletionStateStore
import org.jalvator.app.profile.DeletionStatus
import org.jalvator.app.profile.OnboardingStore
import org.jalvator.app.transparency.TrustRoots

/**
 * Draws the whole screen from the given Context. The settings default is created once and
 * remembered. The callbacks default to no-ops, so a caller that passes none still gets the choices
 * saved, but nothing else reacts. The delete flow calls onAccountDeleted through the driver.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(
    context: Context,
    modifier: Modifier = Modifier,
    settings: AppSettings = remember { AppSettings(context) },
    onOpenModeration: () -> Unit = {},
    onLanguageChanged: (AppLanguage) -> Unit = {},
    onThemeChanged: (AppThemeMode) -> Unit = {},
    onAccountDeleted: () -> Unit = {},
    /**
     * When null, an AndroidAccountDeletionDriver is used.
     */
    deletionDriver: AccountDeletionDriver? = null,
) {
    // Language and theme are read from settings only on the first composition. After that, only
    // the menu clicks change them, so a value written to AppSettings elsewhere does not show here
    // while the screen stays composed.
    val language = remember { mutableStateOf(settings.language()) }
    val theme = remember { mutableStateOf(settings.theme()) }
    // A single status line shared by the trust and deletion actions. The latest action overwrites
    // it, and an empty value hides it.
    val serverStatus = remember { mutableStateOf("") }
    val onboardingStore = remember { OnboardingStore(context) }
    val deletionState = remember { DeletionStateStore(context) }
    val identityStore = remember { IdentityStore(context) }
    // A passed driver is used as is. Otherwise one AndroidAccountDeletionDriver is built and kept
    // across recompositions.
    val driver = deletionDriver
        ?: remember { AndroidAccountDeletionDriver(context) }
    val scope = rememberCoroutineScope()
    // Stays true from the start of a deletion until its coroutine finishes. It disables the
    // delete, retry and dialog buttons and blocks dismissing the dialog.
    val busy = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // This value is not remembered, so it is recomputed from both stores on every recomposition.
    // For example, a finished onboarding or a scheduled remote deletion each make it true.
    val accountExists = onboardingStore.isComplete() ||
        deletionState.status() == DeletionStatus.REMOTE_SCHEDULED
    // Tracks whether remote scheduling succeeded but local wipe still needs a retry.
    val deletionPendingLocalWipe = remember { mutableStateOf(deletionState.status() == DeletionStatus.REMOTE_SCHEDULED) }
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content rather than
    // framing the viewport.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.tab_settings), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.titleMedium)
        val languageExpanded = remember { mutableStateOf(false) }
        // The box flips the expanded state when the field is tapped, and the menu's dismiss
        // handler only closes it.
        ExposedDropdownMenuBox(languageExpanded.value, { languageExpanded.value = it }) {
            OutlinedTextField(
                value = languageDisplayName(language.value), onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor().testTag("language-picker"),
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(languageExpanded.value) },
            )
            ExposedDropdownMenu(languageExpanded.value, { languageExpanded.value = false }) {
                // One item per AppLanguage entry. A click first updates the local state so the
                // field relabels, then saves the choice, closes the menu and finally notifies the
                // caller.
                AppLanguage.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(languageDisplayName(option)) },
                        onClick = {
                            language.value = option
                            settings.setLanguage(option)
                            languageExpanded.value = false
                            onLanguageChanged(option)
                        },
                    )
                }
            }
        }
        Text(stringResource(R.string.settings_theme), style = MaterialTheme.typography.titleMedium)
        val themeExpanded = remember { mutableStateOf(false) }
        // Same pattern as the language picker, with labels resolved through themeLabel.
        ExposedDropdownMenuBox(themeExpanded.value, { themeExpanded.value = it }) {
            OutlinedTextField(
                value = stringResource(themeLabel(theme.value)), onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor().testTag("theme-picker"),
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(themeExpanded.value) },
            )
            ExposedDropdownMenu(themeExpanded.value, { themeExpanded.value = false }) {
                // A click saves the theme before onThemeChanged runs, so a caller that re-reads
                // settings sees the new value.
                AppThemeMode.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(stringResource(themeLabel(option))) },
                        onClick = {
                            theme.value = option
                            settings.setTheme(option)
                            themeExpanded.value = false
                            onThemeChanged(option)
                        },
                    )
                }
            }
        }
        Text(stringResource(R.string.settings_notifications), style = MaterialTheme.typography.titleMedium)
        // Static text only: this section has no notification controls.
        Text(
            stringResource(R.string.settings_notifications_placeholder),
            modifier = Modifier.testTag("notifications-placeholder"),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(stringResource(R.string.settings_privacy_legal), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.settings_privacy_legal_text), style = MaterialTheme.typography.bodySmall)
        // The link does nothing itself beyond invoking onOpenModeration.
        TextButton(onOpenModeration, Modifier.testTag("moderation-status-link")) {
            Text(stringResource(R.string.settings_moderation_status))
        }
        Text(stringResource(R.string.server_label), style = MaterialTheme.typography.titleMedium)
        // Read from ServerConfig on each recomposition rather than cached.
        Text(ServerConfig.read(context), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("server-url"))
        if (serverStatus.value.isNotEmpty()) {
            Text(serverStatus.value, style = MaterialTheme.typography.bodySmall)
        }

        // Local field text that is never saved. It starts empty on each new composition and is
        // passed to TrustRoots exactly as typed.
        val fingerprint = remember { mutableStateOf("") }
        Text("Transparency log trust", style = MaterialTheme.typography.titleMedium)
        Text(
            "Obtain the SHA-256 fingerprint independently from your server operator. Do not trust a fingerprint supplied only by the server connection.",
        )
        OutlinedTextField(
            fingerprint.value,
            { fingerprint.value = it },
            Modifier.fillMaxWidth(),
            label = {
                Text(
                    "SHA-256 fingerprint",
                )
            },
        )
        // Shows the same ServerConfig value that both buttons pass to TrustRoots, so the user sees
        // which server the fingerprint is tied to.
        Text(
            "Trust applies to: ${
                ServerConfig.read(
                    context,
                )
            }",
        )
        // If importVerified returns normally, the success text becomes the status. Any exception
        // it throws is caught by runCatching and replaced with one generic message, so invalid
        // input and storage errors look the same.
        OutlinedButton(onClick = {
            runCatching {
                TrustRoots.importVerified(
                    context,
                    ServerConfig.read(context),
                    fingerprint.value,
                )
                "Fingerprint authorized"
            }.let { serverStatus.value = it.getOrElse { "Invalid fingerprint or storage failure" } }
        }) { Text("Authorize fingerprint") }
        // Mirrors authorize: the same server and field value go to TrustRoots.revoke, with the
        // same success-or-generic-message status.
        OutlinedButton(onClick = {
            runCatching {
                TrustRoots.revoke(
                    context,
                    ServerConfig.read(context),
                    fingerprint.value,
                )
                "Fingerprint revoked"
            }.let { serverStatus.value = it.getOrElse { "Invalid fingerprint or storage failure" } }
        }) { Text("Revoke fingerprint") }
        // With no completed onboarding and no scheduled remote deletion, the whole deletion
        // section is hidden.
        if (accountExists) {
            Text(
                stringResource(R.string.profile_delete_heading),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.profile_delete_body),
                style = MaterialTheme.typography.bodySmall,
            )
            // The retry state is entered when the store already reports REMOTE_SCHEDULED at first
            // composition, or when a confirmed deletion fails.
            if (deletionPendingLocalWipe.value) {
                // While a local wipe is pending, the retry action replaces the delete action.
                Text(
                    stringResource(R.string.profile_delete_pending_title),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.profile_delete_pending_body),
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // If deleteRemoteThenWipeLocal throws, the next two lines are skipped.
                            // The pending flag stays true and the retry button remains, showing
                            // the pending message instead.
                            runCatching {
                                driver.deleteRemoteThenWipeLocal(context, identityStore, deletionState, onAccountDeleted)
                                deletionPendingLocalWipe.value = false
                                serverStatus.value = context.getString(R.string.deletion_succeeded)
                            }.onFailure {
                                serverStatus.value = context.getString(R.string.deletion_local_wipe_pending)
                            }
                            // Runs after both outcomes because runCatching absorbs the failure, so
                            // the buttons are always re-enabled.
                            busy.value = false
                        }
                    },
                    modifier = Modifier.testTag("retry-local-delete"),
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.profile_delete_pending_retry)) }
            } else {
                // Only opens the confirmation dialog; no deletion work starts until it is
                // confirmed.
                OutlinedButton(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier.testTag("delete-account"),
                    enabled = !busy.value,
                ) {
                    Text(stringResource(R.string.profile_delete_action))
                }
            }
        }
    }
    // The dialog sits outside the Column so it overlays the screen. While busy, dismiss requests
    // are ignored and both buttons are disabled.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showDeleteDialog.value = false },
            title = { Text(stringResource(R.string.profile_delete_confirm_title)) },
            text = { Text(stringResource(R.string.profile_delete_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog.value = false
                        busy.value = true
                        scope.launch {
                            // The dialog is hidden and busy is set before the coroutine starts, so
                            // a second tap cannot launch another deletion. A failure after the
                            // server scheduled the deletion switches the section to the retry
                            // button; a failed remote request keeps the delete action.
                            runCatching {
                                driver.deleteRemoteThenWipeLocal(context, identityStore, deletionState, onAccountDeleted)
                                serverStatus.value = context.getString(R.string.deletion_succeeded)
                            }.onFailure { error ->
                                // Show the retry banner only for a pending local wipe.
                                deletionPendingLocalWipe.value = deletionState.status() == DeletionStatus.REMOTE_SCHEDULED
                                // A pending local wipe uses the same message as a failed retry.
                                serverStatus.value = if (deletionPendingLocalWipe.value) {
                                    context.getString(R.string.deletion_local_wipe_pending)
                                } else {
                                    context.getString(R.string.profile_delete_failed, error.message ?: "")
                                }
                            }
                            busy.value = false
                        }
                    },
                    modifier = Modifier.testTag("confirm-delete"),
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.profile_delete_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog.value = false },
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.profile_delete_cancel)) }
            },
        )
    }
}

/**
 * Only SYSTEM needs a localized resource string. Every other entry shows its endonym value
 * unchanged.
 */
@Composable
internal fun languageDisplayName(language: AppLanguage): String =
    if (language == AppLanguage.SYSTEM) {
        stringResource(R.string.language_system)
    } else {
        language.endonym
    }

@Composable
internal fun themeLabel(mode: AppThemeMode): Int = when (mode) {
    AppThemeMode.SYSTEM -> R.string.theme_system
    AppThemeMode.LIGHT -> R.string.theme_light
    AppThemeMode.DARK -> R.string.theme_dark
}
