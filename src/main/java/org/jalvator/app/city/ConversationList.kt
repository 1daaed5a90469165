/*
 * Mutual matches with their unread count (ReadState over the pending relay batch). Bodies stay
 * encrypted until the chat opens them, so no message text is shown here.
*/
package org.jalvator.app.city

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.net.RelayMessage
import org.jalvator.app.net.ServerClient

@Composable
fun ConversationList(
    activity: ComponentActivity,
    mnemonic: String,
    defaultServerUrl: String,
    onOpenChat: (String) -> Unit,
    modifier: Modifier = Modifier,
    source: ConversationSource? = null,
) {
    // remember is keyed on source, so while source stays null one ServerConversationSource is
    // built and kept across recompositions; passing a different source replaces it.
    val active = remember(source) { source ?: ServerConversationSource() }
    val readState = remember { ReadState(activity) }
    var peers by remember { mutableStateOf<List<String>>(emptyList()) }
    var pending by remember { mutableStateOf<List<RelayMessage>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // reload is only a counter: bumping it changes a LaunchedEffect key, which cancels any running
    // load and starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    // Peer awaiting unmatch confirmation; a non-null value shows the dialog at the end of this
    // function.
    var unmatchTarget by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever the server URL, the mnemonic or reload changes.
    LaunchedEffect(defaultServerUrl, mnemonic, reload) {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // Both calls sit in one runCatching, so if either throws, the old peers and
                // pending lists stay as they were and only the error text is set.
                active.matches(defaultServerUrl, mnemonic) to active.pending(defaultServerUrl, mnemonic)
            }
        }
        // m is the match list and p the pending relay batch; both are replaced together, so unread
        // counts are always taken against the batch loaded with the peers.
        result.onSuccess { (m, p) ->
            peers = m
            pending = p
            error = ""
        }.onFailure { error = activity.getString(R.string.match_discover_error) }
    }

    Column(
        modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.tab_messages), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.messages_e2ee_note), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { reload++ }) { Text(stringResource(R.string.chat_refresh_matches)) }
        if (error.isNotEmpty()) Text(error, style = MaterialTheme.typography.bodySmall)
        // With no peers the column stops here, skipping the list, while the error text above is
        // still shown.
        if (peers.isEmpty()) {
            Text(stringResource(R.string.messages_empty), style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        LazyColumn(Modifier.weight(1f)) {
            items(peers) { peer ->
                val unread = readState.unreadCount(peer, pending)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // markRead runs before navigation, so the pending messages seen now
                            // are recorded as read before the chat screen takes over.
                            readState.markRead(peer, pending)
                            onOpenChat(peer)
                        }
                        .padding(vertical = 12.dp)
                        .testTag("conversation-$peer"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Only the first 12 characters of the peer name are shown, and the
                        // ellipsis is appended even when the name is shorter.
                        Text(peer.take(12) + "…", style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (unread > 0) stringResource(R.string.messages_unread) else stringResource(R.string.messages_empty),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (unread > 0) Badge { Text(unread.toString()) }
                    // Only sets the target; nothing is sent to the server until the dialog is
                    // confirmed.
                    TextButton(onClick = { unmatchTarget = peer }) { Text(stringResource(R.string.unmatch_confirm)) }
                }
                HorizontalDivider()
            }
        }
    }

    // target is captured here, so clearing unmatchTarget on confirm does not lose the peer that
    // the coroutine still needs.
    unmatchTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { unmatchTarget = null },
            title = { Text(stringResource(R.string.unmatch_title)) },
            text = { Text(stringResource(R.string.unmatch_body)) },
            confirmButton = {
                Button(onClick = {
                    unmatchTarget = null
                    scope.launch {
                        // runCatching absorbs any failure of the unmatch call; the reload below
                        // runs either way, and the server's match list then decides whether the
                        // peer remains.
                        withContext(Dispatchers.IO) { runCatching { ServerClient.unmatch(defaultServerUrl, mnemonic, target) } }
                        reload++
                    }
                }) { Text(stringResource(R.string.unmatch_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { unmatchTarget = null }) { Text(stringResource(R.string.report_cancel)) }
            },
        )
    }
}
