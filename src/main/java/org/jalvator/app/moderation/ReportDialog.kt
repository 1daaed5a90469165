/*
 * Report dialog (category dropdown + note) and submitReport, which seals a minimal evidence
 * package, keeps its key pending for moderator sync and posts the signed report.
*/
package org.jalvator.app.moderation

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.business.CryptoTools
import org.jalvator.app.net.ServerClient

/** Longest note accepted by the dialog. */
const val REPORT_NOTE_MAX = 500

/**
 * The confirm button is enabled only when the note fits REPORT_NOTE_MAX and, for the category
 * "other", is not blank; the note is trimmed only when it is submitted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportDialog(
    onDismiss: () -> Unit,
    onSubmit: (category: String, note: String) -> Unit,
) {
    // Starts at the first entry of REPORT_CATEGORY_IDS, so an empty list would make first() throw.
    val category = remember { mutableStateOf(REPORT_CATEGORY_IDS.first()) }
    val expanded = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // "other" says nothing by itself, so it needs a note.
    val noteRequired = category.value == "other"
    // Counted on the untrimmed text, so surrounding spaces count toward the limit: 500 characters
    // pass, and 501 disable the confirm button.
    val tooLong = note.value.length > REPORT_NOTE_MAX
    val valid = !tooLong && (!noteRequired || note.value.isNotBlank())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.report_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ExposedDropdownMenuBox(expanded.value, { expanded.value = it }) {
                    // ReportDialogFieldContent's result is called with the ExposedDropdownMenuBox
                    // scope as its receiver, so the field and menu are built inside that scope.
                    ReportDialogFieldContent(category, expanded)(this)
                }
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    label = {
                        Text(stringResource(if (noteRequired) R.string.report_note_required else R.string.report_note_optional))
                    },
                    isError = tooLong,
                    supportingText = if (tooLong) ({ Text(stringResource(R.string.report_note_limit)) }) else null,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(category.value, note.value.trim()) }, enabled = valid) {
                Text(stringResource(R.string.report_submit))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.report_cancel)) }
        },
    )
}

@Composable
internal fun ReportDialogFieldLabel() {
    Text(stringResource(R.string.report_category_label))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportDialogTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}

@Composable
internal fun ReportDialogCategoryText(id: String) {
    Text(stringResource(reportCategoryLabelRes(id)))
}

/** Files a report and returns the status text; the key is kept pending before the upload. */
suspend fun submitReport(
    context: Context,
    evidenceId: String,
    serverUrl: String,
    mnemonic: String,
    subjectPseudonym: String,
    category: String,
    note: String,
): String {
    // Every step runs inside runCatching on IO, so an exception anywhere, like a false from
    // reportUser, yields the failure text.
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // Evidence ids starting with "photo:" get a photo payload built from the id with the
            // prefix removed; any other id gets a chat payload built from two empty lists.
            val payload = if (evidenceId.startsWith("photo:")) {
                minimalPhotoPayload(evidenceId, evidenceId.removePrefix("photo:"))
            } else {
                minimalChatPayload(evidenceId, emptyList(), emptyList())
            }
            val key = generateKey()
            // The package is encrypted under the fresh key with evidenceId passed along, then
            // hex-encoded for the request.
            val pkg = CryptoTools.hex(encryptPackage(key, payload, evidenceId))
            // If reportUser throws or returns false after this point, the stored key stays even
            // though the server has no matching report.
            storePendingKey(context, evidenceId, CryptoTools.hex(key))
            ServerClient.reportUser(
                serverUrl, mnemonic, subjectPseudonym, evidenceId, category,
                note.takeIf { it.isNotBlank() }, pkg,
            )
        }.getOrDefault(false)
    }
    return context.getString(if (ok) R.string.report_sent else R.string.report_failed)
}
