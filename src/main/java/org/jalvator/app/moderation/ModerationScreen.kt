/*
 * Renders the moderation tab. It loads the user's moderation status and then a list of task
 * strings off the main thread. It then shows either an eligibility view with category filter chips
 * and per-task action buttons, or an explanation of ineligibility with the numbers behind it. The
 * chosen categories live in private SharedPreferences: loadModerationFilter seeds the screen's
 * selection and saveModerationFilter stores each chip change. Two Compose state maps keyed by task
 * string hold per-task progress text and decrypted content, which the action coroutines receive
 * and the list reads back on recomposition.
 */
package org.jalvator.app.moderation

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.net.ModerationStatus
import org.jalvator.app.net.ServerClient

/**
 * Moderation surface.
 *
 * Shows eligibility, encrypted tasks, decrypted task details, and configurable
 * category-based task filters.
 */

private const val MODERATION_FILTER_PREFS = "moderation_filter"
private const val MODERATION_FILTER_KEY = "selected_categories"

/**
 * Fixed category ids in chip display order. They are also the whitelist that stored selections are
 * intersected with, so renaming an id drops it from saved filters.
 */
val REPORT_CATEGORY_IDS: List<String> = listOf(
    "harassment_threats",
    "hate_speech_discrimination",
    "sexual_content_nudity",
    "inappropriate_offensive_behaviour",
    "spam_scam_fake_profile",
    "under_18_suspected",
    "other",
)

/**
 * Returns the saved selection limited to known ids, falling back to every category when nothing is
 * stored or nothing survives the intersection. Example: a stored set of "other" plus an id not in
 * the list yields just "other", while a stored set holding only unknown ids yields all seven
 * categories.
 */
fun loadModerationFilter(context: Context): Set<String> {
    val prefs = context.getSharedPreferences(MODERATION_FILTER_PREFS, Context.MODE_PRIVATE)
    val saved = prefs.getStringSet(MODERATION_FILTER_KEY, null)
    if (saved == null) return REPORT_CATEGORY_IDS.toSet()
    val filtered = saved.intersect(REPORT_CATEGORY_IDS.toSet())
    return if (filtered.isEmpty()) REPORT_CATEGORY_IDS.toSet() else filtered
}

/**
 * Stores the set as given, without checking it; unknown ids are dropped on the next load instead.
 * apply() updates the in-memory preferences at once and writes to disk in the background.
 */
fun saveModerationFilter(context: Context, selected: Set<String>) {
    context.getSharedPreferences(MODERATION_FILTER_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putStringSet(MODERATION_FILTER_KEY, selected)
        .apply()
}

/**
 * Any id not matched above, including unknown ones, gets the "other" label, so every chip has a
 * label.
 */
fun reportCategoryLabelRes(id: String): Int = when (id) {
    "harassment_threats" -> R.string.report_category_harassment_threats
    "hate_speech_discrimination" -> R.string.report_category_hate_speech_discrimination
    "sexual_content_nudity" -> R.string.report_category_sexual_content_nudity
    "inappropriate_offensive_behaviour" -> R.string.report_category_inappropriate_offensive_behaviour
    "spam_scam_fake_profile" -> R.string.report_category_spam_scam_fake_profile
    "under_18_suspected" -> R.string.report_category_under_18_suspected
    else -> R.string.report_category_other
}

/** Moderation status from [source], or null when the request fails. */
private fun loadStatus(source: ModerationSource, serverUrl: String, mnemonic: String): ModerationStatus? =
    runCatching { source.status(serverUrl, mnemonic) }.getOrNull()

/** Task list from [source]; a failure is written to [error] and yields null. */
private fun loadTasks(
    source: ModerationSource, serverUrl: String, mnemonic: String, error: MutableState<String>,
): List<String>? = runCatching { source.tasks(serverUrl, mnemonic) }
    .onFailure { error.value = it.message ?: it.toString() }
    .getOrNull()

/** Joins the task's panel and publishes a fresh ephemeral key so the reporter can wrap for it. */
private suspend fun runTask(
    taskState: SnapshotStateMap<String, String>, task: String,
    serverUrl: String, mnemonic: String, context: Context,
) {
    taskState[task] = "assigning..."
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            ServerClient.moderationAssign(serverUrl, mnemonic, task) &&
                generateEphemeralKeypair(task)?.let { pair ->
                    saveEphemeralScalar(context, task, pair.scalarHex)
                    ServerClient.putModerationReportEphemeralKey(serverUrl, mnemonic, task, pair.keyId, pair.publicHex)
                } == true
        }.getOrDefault(false)
    }
    taskState[task] = if (ok) "assigned, key published" else "assign failed"
}

/** Fetches the wrapped key and evidence package, opening it into [decrypted]. */
private suspend fun runTaskDecrypted(
    taskState: SnapshotStateMap<String, String>, task: String,
    decrypted: SnapshotStateMap<String, String>,
    serverUrl: String, mnemonic: String, context: Context,
) {
    taskState[task] = "decrypting..."
    val plain = withContext(Dispatchers.IO) {
        runCatching {
            val wrap = ServerClient.getModerationReportWrappedKey(serverUrl, mnemonic, task)
            val scalar = loadEphemeralScalar(context, task)
            val pkg = ServerClient.getModerationReportPackage(serverUrl, mnemonic, task)
            if (wrap == null || scalar == null || pkg == null) null
            else decryptEvidencePackage(wrap.wrappedKey, scalar, pkg, task)
        }.getOrNull()
    }
    if (plain != null) decrypted[task] = plain
    taskState[task] = if (plain != null) "decrypted" else "decrypt failed"
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModerationScreen(
    context: Context,
    mnemonic: String,
    serverUrl: String,
    modifier: Modifier = Modifier,
    source: ModerationSource? = null,
) {
    // Falls back to a ServerModerationSource when none is passed in. It is keyed on source, so the
    // same instance survives recomposition until a different source is given.
    val active = remember(source) { source ?: ServerModerationSource() }
    val status = remember { mutableStateOf<ModerationStatus?>(null) }
    val tasks = remember { mutableStateOf<List<String>?>(null) }
    val error = remember { mutableStateOf("") }
    // Read from preferences once, when this composable first enters composition; later changes to
    // the stored set made elsewhere are not picked up.
    val selected = remember { mutableStateOf(loadModerationFilter(context)) }
    val scope = rememberCoroutineScope()
    // Both maps are keyed by the full task string, so two identical task strings would share
    // progress text and decrypted output.
    val taskState = remember { mutableStateMapOf<String, String>() }
    val decrypted = remember { mutableStateMapOf<String, String>() }

    // Restarts, cancelling any run in progress, when serverUrl or mnemonic changes. Status is
    // awaited before tasks are requested, and loadTasks is handed the error state.
    LaunchedEffect(serverUrl, mnemonic) {
        status.value = withContext(Dispatchers.IO) {
            loadStatus(active, serverUrl, mnemonic)
        }
        tasks.value = withContext(Dispatchers.IO) {
            loadTasks(active, serverUrl, mnemonic, error)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.tab_moderation),
            style = MaterialTheme.typography.headlineMedium,
        )

        val currentStatus = status.value
        // The unavailable message needs all three conditions: no status, no tasks and a non-empty
        // error. While the loads are pending the error is still empty, so this branch is skipped.
        if (currentStatus == null && tasks.value == null && error.value.isNotEmpty()) {
            Text(
                text = stringResource(R.string.moderation_unavailable, error.value),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Ends the Column content early, so no eligibility text, chips or tasks appear under
            // the message.
            return@Column
        }

        // A null status, whether still loading or not returned, is treated like eligible, so the
        // chips and task list show before the status arrives.
        if (currentStatus == null || currentStatus.eligible) {
            Text(
                text = stringResource(R.string.moderation_eligible),
                modifier = Modifier.testTag("moderation-eligible"),
                style = MaterialTheme.typography.bodyMedium,
            )

            Text(
                text = stringResource(R.string.moderation_filter_title),
                style = MaterialTheme.typography.titleSmall,
            )

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                REPORT_CATEGORY_IDS.forEach { categoryId ->
                    val isSelected = selected.value.contains(categoryId)
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            val next = if (isSelected) {
                                selected.value - categoryId
                            } else {
                                selected.value + categoryId
                            }
                            selected.value = next.ifEmpty { setOf(categoryId) }
                            saveModerationFilter(context, selected.value)
                        },
                        label = { Text(stringResource(reportCategoryLabelRes(categoryId))) },
                        modifier = Modifier.testTag("moderation-filter-$categoryId"),
                    )
                }
            }

            // A null task list, whether not loaded yet or not returned, shows the no-tasks message
            // just like an empty list.
            val visible = (tasks.value ?: emptyList())
            if (visible.isEmpty()) {
                Text(
                    text = stringResource(R.string.moderation_no_tasks),
                    modifier = Modifier.testTag("moderation-no-tasks"),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                visible.forEach { task ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Shows only the first 64 characters of the task string as its label.
                        Text(
                            text = task.take(64),
                            modifier = Modifier.testTag("moderation-task"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The coroutine runs in the composition's scope, so it is cancelled if
                            // the screen leaves composition before it finishes.
                            Button(onClick = {
                                scope.launch { runTask(taskState, task, serverUrl, mnemonic, context) }
                            }) {
                                Text(stringResource(R.string.moderation_task_review))
                            }
                            OutlinedButton(onClick = {
                                scope.launch {
                                    runTaskDecrypted(taskState, task, decrypted, serverUrl, mnemonic, context)
                                }
                            }) {
                                Text(stringResource(R.string.moderation_task_review_decrypted))
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(onClick = {
                                scope.launch { upholdVote(taskState, task, serverUrl, mnemonic) }
                            }) {
                                Text(stringResource(R.string.moderation_task_report))
                            }
                            OutlinedButton(onClick = {
                                scope.launch { dismissVote(taskState, task, serverUrl, mnemonic) }
                            }) {
                                Text(stringResource(R.string.moderation_task_dismiss))
                            }
                        }
                        // Shows whatever text is held in taskState for this task; an absent or
                        // empty entry shows nothing.
                        val runtimeState = taskState[task]
                        if (!runtimeState.isNullOrEmpty()) {
                            Text(text = runtimeState, style = MaterialTheme.typography.bodySmall)
                        }
                        val plaintext = decrypted[task]
                        if (!plaintext.isNullOrEmpty()) {
                            Text(
                                text = plaintext.take(500),
                                modifier = Modifier.testTag("moderation-decrypted-$task"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.moderation_ineligible),
                    modifier = Modifier.testTag("moderation-ineligible"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The three arguments fill the resource's placeholders in this order: threshold,
                // minimum age in days, current age in days.
                Text(
                    text = stringResource(
                        R.string.moderation_ineligible_detail,
                        currentStatus.threshold,
                        currentStatus.minAgeDays,
                        currentStatus.ageDays,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
