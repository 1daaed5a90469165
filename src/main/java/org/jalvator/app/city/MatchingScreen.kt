/*
 * Discover tab: last known location -> coarse cell -> candidate cards via DiscoverSource (off the
 * main thread); like / pass / block, with a match dialog leading to onOpenMessages.
*/
package org.jalvator.app.city

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.profile.OnboardingStore

/**
 * Either permission is enough: lastFix tests with any and the effect tests with none, so
 * coarse-only access passes both checks.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Outcome of one location attempt: a coarse cell id, the location service switched off, or no
 * usable fix at all.
 */
private sealed interface Fix {
    data class Cell(val cell: String) : Fix
    data object Off : Fix
    data object None : Fix
}

/**
 * Reads only cached last-known positions and never requests a new fix, so it returns at once but
 * can give None when nothing fresh is cached.
 */
private fun lastFix(context: Context): Fix {
    val granted = LOCATION_PERMISSIONS.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return Fix.None
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return Fix.None
    // isLocationEnabled exists from API 28 (P); on older versions this check is skipped and the
    // providers are queried anyway.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !lm.isLocationEnabled) return Fix.Off
    val now = System.currentTimeMillis()
    // getProviders(true) lists enabled providers, and one that throws SecurityException is
    // skipped. Of the fixes LocationFreshness accepts at now, the newest by time wins; for
    // example, with two acceptable fixes taken 10 s and 5 min ago, the 10 s one is used.
    val best: Location = lm.getProviders(true).mapNotNull { provider ->
        try { lm.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
    }.filter { LocationFreshness.isAcceptable(it, now) }.maxByOrNull { it.time } ?: return Fix.None
    // Only the cell id from LocationPrivacy leaves this function; the raw coordinates are not
    // returned.
    return Fix.Cell(LocationPrivacy.cellId(best.latitude, best.longitude))
}

/**
 * When the profile is unpublished, DiscoverGate is shown instead. Otherwise each load may ask for
 * location permission once, refreshes mutual matches, and fetches candidate cards for the current
 * cell, keeping only those SeenStore reports visible.
 */
@Composable
fun MatchingScreen(
    activity: ComponentActivity,
    mnemonic: String,
    defaultServerUrl: String,
    onOpenMessages: () -> Unit,
    modifier: Modifier = Modifier,
    source: DiscoverSource? = null,
    onGoToProfile: () -> Unit = {},
) {
    // city is rebuilt when the server URL changes, and chatSource is rebuilt when the URL, the
    // mnemonic or city changes.
    val city = remember(defaultServerUrl) { CityRepository() }
    // When source is passed, the remember call after the elvis operator is not reached and the
    // given source is used as is.
    val active = source ?: remember(city) { CityDiscoverSource(city) }
    val chatSource = remember(defaultServerUrl, mnemonic, city) { ServerChatSource(defaultServerUrl, mnemonic, city) }
    val seen = remember { SeenStore(activity) }
    // Read once for this composition's lifetime, so a publish elsewhere takes effect only when the
    // screen is composed anew.
    val published = remember { OnboardingStore(activity).isPublished() }
    // Kept as a MutableState object rather than a delegated var because loadMatches receives the
    // state itself.
    val matches = remember { mutableStateOf<List<String>>(emptyList()) }
    var cards by remember { mutableStateOf<List<DiscoverCard>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var mutualWith by remember { mutableStateOf<String?>(null) }
    var blockTarget by remember { mutableStateOf<String?>(null) }
    // Bumped by the refresh button and by the permission result; as an effect key, each change
    // restarts the load.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The callback ignores which permissions were granted and only reloads; lastFix checks the
    // grants again itself.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        reload++
    }

    // Returning before the effect means an unpublished user never sees the permission prompt or
    // triggers discovery calls.
    if (!published) {
        DiscoverGate(onGoToProfile = onGoToProfile, modifier = modifier)
        return
    }

    LaunchedEffect(defaultServerUrl, mnemonic, reload) {
        // The prompt is launched only on the first run (reload == 0), so a refusal is not asked
        // again on every refresh. launch does not wait for the answer: this run continues, and the
        // result callback's reload++ starts another.
        if (LOCATION_PERMISSIONS.none { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } && reload == 0) {
            permissionLauncher.launch(LOCATION_PERMISSIONS)
        }
        loadMatches(chatSource, matches)
        when (val fix = lastFix(activity)) {
            Fix.Off -> status = activity.getString(R.string.match_location_off)
            Fix.None -> status = activity.getString(R.string.match_no_location)
            is Fix.Cell -> {
                // loading disables the refresh button during the fetch; it is reset before the
                // result is inspected, on success and on failure alike.
                loading = true
                val result = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher, and any exception becomes a failed Result that
                    // shows the generic discover error.
                    runCatching { fetchDiscoverCards(active, defaultServerUrl, mnemonic, fix.cell, null) }
                }
                loading = false
                // Converted to seconds for the visibility check, whereas lastFix compares its
                // timestamps in milliseconds.
                val now = System.currentTimeMillis() / 1000
                result.onSuccess { list ->
                    cards = list.filter { seen.isVisible(it.pseudonym, now) }
                    status = ""
                }.onFailure { status = activity.getString(R.string.match_discover_error) }
            }
        }
    }

    // Removes the card from this screen only, with no server call; a reload shows it again only if
    // SeenStore still reports it visible.
    fun drop(pseudonym: String) {
        cards = cards.filterNot { it.pseudonym == pseudonym }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.tab_matching), style = MaterialTheme.typography.headlineMedium)
        // The mutual-matches shortcut appears only when at least one match is loaded; its label
        // carries the count, e.g. three matches append " (3)".
        if (matches.value.isNotEmpty()) {
            TextButton(onClick = onOpenMessages) {
                Text(stringResource(R.string.match_mutual) + " (${matches.value.size})")
            }
        }
        OutlinedButton(onClick = { reload++ }, enabled = !loading) { Text(stringResource(R.string.chat_refresh_matches)) }
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodyMedium)
        cards.forEach { card ->
            Card(Modifier.fillMaxWidth().testTag("discover-card")) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    card.photos.firstOrNull()?.let {
                        Image(
                            it.asImageBitmap(), null,
                            Modifier.fillMaxWidth().height(240.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Text(
                        listOfNotNull(card.displayName, card.age?.toString()).joinToString(", "),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Distance to one decimal, e.g. 2.36 gives "2.4 km" in a locale with a dot
                    // separator; stars = 3 appends two spaces and ★★★, and stars = 0 appends
                    // nothing.
                    Text(
                        "%.1f km".format(card.distanceKm) + if (card.stars > 0) "  " + "★".repeat(card.stars) else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (card.genders.isNotEmpty()) {
                        Text(card.genders.map { stringResource(it.label) }.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                    }
                    if (card.matchingMoods.isNotEmpty()) {
                        Text(
                            card.matchingMoods.map { "${it.symbol} ${stringResource(it.label)}" }.joinToString("  "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (card.text.isNotBlank()) Text(card.text, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Interested: the card is marked and dropped only after consent succeeds;
                        // on failure it stays on screen so it can be tried again.
                        Button(onClick = {
                            scope.launch {
                                val result = withContext(Dispatchers.IO) {
                                    runCatching { active.consent(defaultServerUrl, mnemonic, card.pseudonym) }
                                }
                                result.onSuccess { mutual ->
                                    seen.markInterested(card.pseudonym)
                                    drop(card.pseudonym)
                                    status = activity.getString(R.string.match_interest_sent)
                                    // A mutual consent opens the match dialog and reloads the
                                    // match list, so the shortcut count includes the new peer.
                                    if (mutual) {
                                        mutualWith = card.pseudonym
                                        loadMatches(chatSource, matches)
                                    }
                                }.onFailure { status = activity.getString(R.string.match_interest_error) }
                            }
                        }) { Text(stringResource(R.string.match_interested)) }
                        // Pass is purely local: SeenStore records it and the card is dropped, with
                        // no server call.
                        OutlinedButton(onClick = {
                            seen.markPassed(card.pseudonym)
                            drop(card.pseudonym)
                            status = activity.getString(R.string.match_passed)
                        }) { Text(stringResource(R.string.match_pass)) }
                        // Block only asks for confirmation here; the block dialog does the work.
                        TextButton(onClick = { blockTarget = card.pseudonym }) { Text(stringResource(R.string.match_block)) }
                    }
                }
            }
        }
    }

    mutualWith?.let {
        // Confirm clears the dialog and opens the messages tab, not a particular chat; dismiss
        // only clears the dialog.
        AlertDialog(
            onDismissRequest = { mutualWith = null },
            title = { Text(stringResource(R.string.match_dialog_title)) },
            text = { Text(stringResource(R.string.match_dialog_body)) },
            confirmButton = {
                Button(onClick = {
                    mutualWith = null
                    onOpenMessages()
                }) { Text(stringResource(R.string.match_dialog_open_chat)) }
            },
            dismissButton = {
                TextButton(onClick = { mutualWith = null }) { Text(stringResource(R.string.match_dialog_keep_swiping)) }
            },
        )
    }

    blockTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { blockTarget = null },
            title = { Text(stringResource(R.string.block_dialog_title)) },
            text = { Text(stringResource(R.string.block_dialog_body)) },
            confirmButton = {
                Button(onClick = {
                    blockTarget = null
                    scope.launch {
                        // As with consent, the local mark and the card removal happen only when
                        // the server block call succeeds.
                        val result = withContext(Dispatchers.IO) {
                            runCatching { active.block(defaultServerUrl, mnemonic, target) }
                        }
                        result.onSuccess {
                            seen.markBlocked(target)
                            drop(target)
                            status = activity.getString(R.string.match_blocked)
                        }.onFailure { status = activity.getString(R.string.match_block_error) }
                    }
                }) { Text(stringResource(R.string.block_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { blockTarget = null }) { Text(stringResource(R.string.report_cancel)) }
            },
        )
    }
}
