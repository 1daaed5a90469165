/*
 * Shows a chat screen that either lists matched peers to pick from or runs an end-to-end encrypted
 * chat with one peer. A `CityRepository` backed by key transparency, a `ChatSource` and one E2EE
 * handle are remembered here and shared by match search, identity checks, message polling and
 * sending. The E2EE handle is loaded or created first; if it is missing, the effects skip network
 * chat work and sending stays disabled. Once a peer is set, one effect clears old state, checks
 * the peer's identity and then polls for messages every 3 seconds. A separate loop retries
 * uploading report-evidence keys every 30 seconds.
 */
package org.jalvator.app.city

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.business.E2ee
import org.jalvator.app.business.E2eeStore
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.moderation.ReportDialog
import org.jalvator.app.moderation.listPendingEvidenceIds
import org.jalvator.app.moderation.loadPendingKey
import org.jalvator.app.moderation.submitReport
import org.jalvator.app.moderation.wrapEvidenceKeyForPub
import org.jalvator.app.net.ServerClient
import org.jalvator.app.profile.ProfileStore
import org.jalvator.app.transparency.KeyTransparency
import org.jalvator.app.transparency.PrefsPinStore
import org.jalvator.app.transparency.TrustRoots
import org.jalvator.app.ui.SecureWindow

// Wraps each locally pending evidence key for every moderator ephemeral key the
// server lists and uploads it. Returns the number of wrapped keys uploaded.
internal suspend fun syncPendingReportKeys(
    context: Context,
    serverUrl: String,
    mnemonic: String,
): Int {
    // Ids are listed again on each call, so evidence recorded since the last pass is included. An
    // id with no local key, or for which the server returns no key list, is skipped for this pass
    // only.
    val ids = listPendingEvidenceIds(context)
    var uploaded = 0
    for (evidenceId in ids) {
        val localKey = loadPendingKey(context, evidenceId) ?: continue
        val keys = ServerClient.getModerationReportEphemeralKeys(serverUrl, mnemonic, evidenceId) ?: continue
        for (k in keys) {
            // A key that fails to wrap is skipped, and only uploads the server accepts are
            // counted. For example, 2 evidence ids with 3 moderator keys each give a count from 0
            // to 6.
            val wrapped = wrapEvidenceKeyForPub(localKey, k.ephemeralPubkey) ?: continue
            val ok = ServerClient.putModerationReportWrappedKey(serverUrl, mnemonic, evidenceId, k.keyId, wrapped)
            if (ok) uploaded++
        }
    }
    // The count covers this call only and is not summed across passes.
    return uploaded
}

@Composable
fun ChatScreen(
    context: Context,
    mnemonic: String,
    serverUrl: String,
    modifier: Modifier = Modifier,
    source: ChatSource? = null,
    /** When null, shows the match picker. When set, opens the direct chat. */
    peer: String? = null,
    /** When set, a back button is shown in the header. */
    onBack: (() -> Unit)? = null,
) {
    // Rebuilt only when `serverUrl` changes. Pins are stored per server through `PrefsPinStore`,
    // and the lambda asks `TrustRoots` whether a given key is authorized for this server.
    val city = remember(serverUrl) {
        CityRepository(
            KeyTransparency(PrefsPinStore(context, serverUrl)) {
                    key -> TrustRoots.authorized(context, serverUrl, key)
            },
        )
    }
    // A passed-in source wins. Otherwise the default source is keyed on server, mnemonic and
    // repository, so a new server gives a source bound to the new repository.
    val activeSource: ChatSource = source ?: remember(serverUrl, mnemonic, city) {
        ServerChatSource(serverUrl, mnemonic, city)
    }
    val e2eeStore = remember { E2eeStore(context) }
    val scope = rememberCoroutineScope()
    val pseudonym = remember { IdentityDerivation.pseudonymHex(mnemonic) }
    // Load the persisted E2EE state, or create and save a new one.
    var e2eeLoadProblem by remember { mutableStateOf<E2eeStore.LoadResult?>(null) }
    // Computed once for the screen. A stored handle is reused. With no stored state, a handle is
    // created from the first 16 hex characters of the pseudonym and saved. If saving fails, the
    // new handle is closed and the problem is recorded as `CorruptState`, so a key that was never
    // persisted is not used. If `create` returns null, the problem stays null, which later selects
    // the "unavailable" message instead of "unreadable". Any other load result is kept as the
    // problem.
    val e2ee = remember {
        when (val loaded = e2eeStore.loadDetailed()) {
            is E2eeStore.LoadResult.Loaded -> loaded.handle
            E2eeStore.LoadResult.NoState -> {
                val created = E2ee.create(pseudonym.take(16), 1)
                if (created == null || e2eeStore.save(created)) {
                    created
                } else {
                    e2eeLoadProblem = E2eeStore.LoadResult.CorruptState
                    created.close()
                    null
                }
            }
            else -> {
                e2eeLoadProblem = loaded
                null
            }
        }
    }
    // Filled by `searchMatches` when the screen starts, or by `findMatches` when the user taps
    // refresh.
    var peers by remember { mutableStateOf<List<String>>(emptyList()) }
    // Used only when no peer is passed in.
    var internalPeer by remember { mutableStateOf<String?>(null) }
    // Picking a candidate sets `internalPeer`, which makes this non-null and switches the screen
    // from the picker to the chat view.
    val peer = peer ?: internalPeer
    var lines by remember { mutableStateOf<List<ChatLine>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var content by remember { mutableStateOf<CityRepository.MatchContent?>(null) }
    var matchUnlock by remember { mutableStateOf("") }
    var identityBlocked by remember { mutableStateOf(false) }
    val ownProfile = remember { ProfileStore(context).load() }
    var reportDialog by remember { mutableStateOf(false) }
    var reportStatus by remember { mutableStateOf("") }

    // Set by the key-sync loop below and shown only in the chat view.
    var keyRelayStatus by remember { mutableStateOf("") }

    // Every 30 seconds, retries uploading report-evidence keys that are still
    // pending locally.
    LaunchedEffect(serverUrl, mnemonic) {
        // Failures inside the sync count as 0 uploaded. Uploads take priority over pending in the
        // status text: 2 uploaded with 1 still pending shows "Report keys synced: 2 uploaded". The
        // loop stops only when the effect is cancelled, either because server or mnemonic changed
        // or because the screen left composition.
        var okCount = 0
        var pendingCount = 0
        while (true) {
            val res = withContext(Dispatchers.IO) {
                val uploaded = runCatching { syncPendingReportKeys(context, serverUrl, mnemonic) }.getOrDefault(0)
                uploaded to listPendingEvidenceIds(context).size
            }
            okCount = res.first
            pendingCount = res.second
            keyRelayStatus =
                if (okCount > 0) "Report keys synced: $okCount uploaded"
                else if (pendingCount > 0) "Pending report key sync: $pendingCount"
                else ""
            delay(30_000L)
        }
    }

    // Keyed on `Unit`, so the handle is closed once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { e2ee?.close() }
    }

    // Without a handle, a status message is shown and no match search runs. If `searchMatches`
    // throws, `peers` keeps its previous value.
    LaunchedEffect(serverUrl) {
        if (e2ee == null) {
            status = if (e2eeLoadProblem == null) context.getString(R.string.chat_e2ee_unavailable) else context.getString(R.string.chat_e2ee_state_unreadable)
            return@LaunchedEffect
        }
        withContext(Dispatchers.IO) {
            runCatching { searchMatches(city, serverUrl, mnemonic, e2ee, ownProfile, activeSource) }
        }.onSuccess {
            peers = it
        }
    }

    // Restarts on every peer change, which cancels the previous peer's polling loop.
    LaunchedEffect(peer) {
        val p = peer ?: return@LaunchedEffect
        // Cleared before loading so the previous peer's messages, photos and unlock text never
        // show under the new peer.
        lines = emptyList()
        content = null
        matchUnlock = ""
        content = withContext(Dispatchers.IO) { unlockContent(activeSource, p) }
        // Null content means the match's content could not be unlocked, so a status message is
        // shown instead of photos.
        if (content == null) matchUnlock = context.getString(R.string.chat_unlock_status)
        identityBlocked = false
        if (e2ee != null) {
            val identityCheck =
                withContext(Dispatchers.IO) {
                    runCatching { verifyIdentity(city, serverUrl, mnemonic, e2ee, p) }
                }
            val failure = identityCheck.exceptionOrNull()
            // Only a changed identity blocks sending. Any other failure of the check is ignored
            // and the chat continues.
            if (failure is KeyTransparency.IdentityChangedException) {
                identityBlocked = true
                matchUnlock = context.getString(R.string.chat_keys_changed)
            }
        }
        if (e2ee == null) return@LaunchedEffect
        // Polling continues even when `identityBlocked` is true; that flag only disables the send
        // button. New messages are appended in the order received.
        while (true) {
            val incoming =
                withContext(Dispatchers.IO) { receiveMessages(city, serverUrl, mnemonic, e2ee, p) }
            if (incoming.isNotEmpty()) lines = lines + incoming.map { ChatLine(mine = false, text = it) }
            delay(3_000)
        }
    }

    SecureWindow()
    Column(
        modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.tab_messages), style = MaterialTheme.typography.headlineMedium)
            if (onBack != null) {
                TextButton(onClick = onBack, modifier = Modifier.testTag("chat-back")) {
                    Text("<")
                }
            }
        }
        Text(
            stringResource(R.string.messages_e2ee_note),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            stringResource(R.string.chat_photos_note),
            style = MaterialTheme.typography.bodySmall,
        )
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodySmall)

        // Picker mode. The selected candidate is marked with a dot and every id is cut to 12
        // characters. `return@Column` stops composing here, so the chat UI below is skipped.
        if (peer == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        scope.launch { findMatches(activeSource)?.let { peers = it } }
                    },
                ) { Text(stringResource(R.string.refresh_decoys)) }
            }
            peers.forEach { candidate ->
                OutlinedButton(onClick = { internalPeer = candidate }) {
                    Text((if (candidate == internalPeer) "● " else "") + candidate.take(12) + "…")
                }
            }
            Text(
                stringResource(R.string.chat_select_match),
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }

        val currentPeer: String = peer
        // Defaults to a chat evidence id built from the first 16 characters of the peer, and is
        // reset whenever the peer changes.
        var pendingReportEvidenceId by remember(currentPeer) { mutableStateOf("chat:${currentPeer.take(16)}") }

        // Report-key sync status.
        if (keyRelayStatus.isNotBlank()) {
            Text(keyRelayStatus, style = MaterialTheme.typography.bodySmall)
        }

        if (reportStatus.isNotBlank()) {
            Text(reportStatus, style = MaterialTheme.typography.bodySmall)
        }

        // The evidence id is read before the coroutine starts, so a later drag or report tap
        // cannot change which evidence a submitted report refers to.
        if (reportDialog) {
            ReportDialog(
                onDismiss = { reportDialog = false },
                onSubmit = { category, note ->
                    reportDialog = false
                    val evidenceId = pendingReportEvidenceId
                    scope.launch {
                        reportStatus = submitReport(
                            context = context,
                            evidenceId = evidenceId,
                            serverUrl = serverUrl,
                            mnemonic = mnemonic,
                            subjectPseudonym = currentPeer,
                            category = category,
                            note = note,
                        )
                    }
                },
            )
        }

        // At most the first 3 photos are shown. Without content, only the unlock status text
        // appears.
        content?.let { c ->
            if (c.photos.isNotEmpty()) {
                Text(
                    stringResource(R.string.chat_photo_report_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    c.photos.take(3).forEachIndexed { index, bitmap ->
                        var dragDownPx by remember { mutableStateOf(0f) }
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .size(80.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    // A downward drag of more than 80px on a photo
                                    // opens the report dialog for that photo.
                                    .pointerInput(currentPeer, index) {
                                        // Keyed on peer and index, so gesture detection restarts
                                        // with the right evidence id when either changes.
                                        detectVerticalDragGestures(
                                            onVerticalDrag = { _, drag ->
                                                if (drag > 0f) dragDownPx += drag
                                            },
                                            onDragEnd = {
                                                if (dragDownPx > 80f) {
                                                    // Photo evidence ids use the first 12 characters of
                                                    // the peer plus the photo index, e.g. "photo:<12
                                                    // chars>:1" for the second photo.
                                                    pendingReportEvidenceId =
                                                        "photo:${currentPeer.take(12)}:$index"
                                                    reportDialog = true
                                                }
                                                dragDownPx = 0f
                                            },
                                        )
                                    }
                                    .testTag("post-match-photo"),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        } ?: run {
            if (matchUnlock.isNotEmpty()) Text(matchUnlock, style = MaterialTheme.typography.bodySmall)
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Sent lines use a tinted primary background and received lines use `surfaceVariant`.
            items(lines) { line ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (line.mine) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                            RoundedCornerShape(12.dp),
                        )
                        .padding(8.dp),
                ) {
                    Text(line.text)
                    if (!line.mine) {
                        // Received messages can be reported from their bubble.
                        OutlinedButton(
                            onClick = {
                                pendingReportEvidenceId = "chat:${currentPeer.take(16)}"
                                reportDialog = true
                            },
                            modifier = Modifier.align(Alignment.End),
                        ) {
                            Text(stringResource(R.string.report_button))
                        }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(2000) },
                label = { Text(stringResource(R.string.chat_hint)) },
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = {
                    val text = draft.trim()
                    draft = ""
                    scope.launch {
                        val error = sendChatMessage(city, serverUrl, mnemonic, e2ee, currentPeer, text, context)
                        if (error == null) lines = lines + ChatLine(mine = true, text = text) else status = error
                    }
                },
                enabled = draft.isNotBlank() && e2ee != null && !identityBlocked,
            ) { Text(stringResource(R.string.chat_send)) }
        }
    }
}

/**
 * Sends [text] to [peer] through [CityRepository.sendWithRetry] on the IO dispatcher. Returns null on
 * success, or a user-facing error message.
 */
private suspend fun sendChatMessage(
    city: CityRepository,
    serverUrl: String,
    mnemonic: String,
    handle: E2ee.Handle?,
    peer: String,
    text: String,
    context: Context,
): String? {
    if (handle == null) return context.getString(R.string.chat_session_not_ready)
    return withContext(Dispatchers.IO) {
        runCatching { city.sendWithRetry(serverUrl, mnemonic, handle, peer, text) }.fold(
            onSuccess = { sent -> if (sent) null else context.getString(R.string.chat_session_not_ready) },
            onFailure = { context.getString(R.string.chat_send_error) },
        )
    }
}
