/*
 * Profile editor: loads the stored profile (never overwriting a damaged one silently), saves it
 * locally and publishes it through PublishProfileSaver; onProfileCreated follows the first publish.
*/
package org.jalvator.app.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.business.CryptoTools
import org.jalvator.app.business.E2eeStore
import org.jalvator.app.city.CityRepository
import org.jalvator.app.config.ServerConfig
import org.jalvator.app.identity.IdentityDerivation
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.net.LevelInfo
import org.jalvator.app.net.ServerClient

/** LoadedPhotosLoader keys its bitmaps with this. */
internal fun hex(bytes: ByteArray): String = CryptoTools.hex(bytes)

/** Re-encodes as JPEG (max 1600 px), which also drops EXIF metadata; returns MIME and bytes. */
internal fun normalizeImage(original: ByteArray, inputMime: String): Pair<String, ByteArray> {
    // decodeByteArray returns null for data it cannot decode; inputMime is used only in the
    // resulting error message.
    val decoded = BitmapFactory.decodeByteArray(original, 0, original.size)
        ?: error("Unsupported image type: $inputMime")
    // The longer side is capped at 1600 px: 4000×3000 gives scale 0.4 and 1600×1200, while
    // 1200×900 keeps scale 1 and is only re-encoded.
    val scale = minOf(1f, 1600f / maxOf(decoded.width, decoded.height))
    val bitmap = if (scale < 1f) {
        // coerceAtLeast(1) keeps a very thin image from collapsing, e.g. a 4000×1 image scaled by
        // 0.4 would otherwise get height 0.
        Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
    } else decoded
    val out = ByteArrayOutputStream()
    // JPEG quality 85; a false from compress becomes an IllegalStateException.
    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) { "Image could not be encoded" }
    return "image/jpeg" to out.toByteArray()
}

/**
 * The editor is hidden while the stored profile failed to load; otherwise edits update profile
 * state, photo add and remove go to the server right away, and the publish button saves locally
 * before publishing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(activity: ComponentActivity, onProfileCreated: () -> Unit) {
    // On the first composition, reads the current mnemonic or creates a new identity; remember
    // keeps the result for the screen's lifetime.
    val mnemonic = remember {
        IdentityStore(activity).let { if (it.hasIdentity()) it.currentMnemonic() else it.create() }
    }
    // Kept as state because PublishProfileSaver and LoadedPhotosLoader receive the state object
    // itself.
    val serverUrl = remember { mutableStateOf(ServerConfig.read(activity)) }
    val store = remember { ProfileStore(activity) }
    val onboarding = remember { OnboardingStore(activity) }
    val city = remember { CityRepository() }
    // Loaded once; a Loaded result supplies the profile, and any other result starts the editor
    // from an empty Profile().
    val loaded = remember { store.loadDetailed() }
    val profile = remember { mutableStateOf((loaded as? ProfileStore.LoadResult.Loaded)?.profile ?: Profile()) }
    // While set, the editor is not drawn, so the empty profile cannot be saved over the stored one
    // until the user chooses to replace it.
    val loadError = remember { mutableStateOf(loaded == ProfileStore.LoadResult.KeyUnavailable || loaded == ProfileStore.LoadResult.Corrupt) }
    val ageText = remember { mutableStateOf(profile.value.age?.toString() ?: "") }
    val complete = remember { mutableStateOf(onboarding.isComplete()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    val level = remember { mutableStateOf<LevelInfo?>(null) }
    val scope = rememberCoroutineScope()

    // Level info is fetched only once onboarding is complete, including when complete turns true
    // after the first publish.
    LaunchedEffect(complete.value) {
        if (complete.value) {
            level.value = withContext(Dispatchers.IO) { LevelInfoFetcher(ServerLevelSource(serverUrl.value), mnemonic)() }
        }
    }
    // Keyed on the photo count, so adding or removing a photo reloads all bitmaps, but a change
    // that keeps the count does not.
    LaunchedEffect(profile.value.photos.size) {
        photos.value = withContext(Dispatchers.IO) { LoadedPhotosLoader(profile, mnemonic, serverUrl)() }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            busy.value = true
            status.value = activity.getString(R.string.profile_photo_loading)
            val current = profile.value
            // Works on the profile as it was when the pick finished; on success, the returned
            // profile becomes the state.
            withContext(Dispatchers.IO) { uploadPhotoResult(activity, uri, mnemonic, current, store, serverUrl) }
                .onSuccess {
                    profile.value = it
                    status.value = activity.getString(R.string.profile_photo_uploaded)
                }
                .onFailure { status.value = activity.getString(R.string.profile_photo_error) }
            // busy is cleared after both outcomes.
            busy.value = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.profile_your_profile), style = MaterialTheme.typography.headlineMedium)
        if (status.value.isNotEmpty()) Text(status.value, Modifier.testTag("profile-status"), style = MaterialTheme.typography.bodyMedium)

        // While loadError is set, only the explanation and the replace button render, and
        // return@Column skips the rest of the editor.
        if (loadError.value) {
            Text(stringResource(R.string.profile_load_error_title), style = MaterialTheme.typography.titleMedium)
            // KeyUnavailable gets its own message; every other load error shown here uses the
            // corrupt-profile text.
            Text(
                stringResource(if (loaded == ProfileStore.LoadResult.KeyUnavailable) R.string.profile_load_error_key else R.string.profile_load_error_corrupt),
            )
            Text(stringResource(R.string.profile_load_error_no_overwrite), style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                scope.launch {
                    // On success, the fresh profile becomes the state, the age text is cleared,
                    // and the editor appears again.
                    withContext(Dispatchers.IO) { replaceDamagedProfileResult(store, activity) }
                        .onSuccess {
                            profile.value = it
                            ageText.value = ""
                            loadError.value = false
                            status.value = activity.getString(R.string.profile_replaced_damaged)
                        }
                        .onFailure { status.value = it.message ?: activity.getString(R.string.profile_profile_saved_error) }
                }
            }) { Text(stringResource(R.string.profile_replace_damaged)) }
            return@Column
        }

        val p = profile.value
        Text(stringResource(R.string.profile_level_heading), style = MaterialTheme.typography.titleMedium)
        val lv = level.value
        // Three cases: not yet complete shows the hint, complete with level info shows it, and
        // complete while level is still null shows nothing.
        if (!complete.value) {
            Text(stringResource(R.string.profile_level_register_hint), style = MaterialTheme.typography.bodySmall)
        } else if (lv != null) {
            // The badge falls back to the numeric score when it is null; stars = 2 appends ★★.
            Text("${stringResource(R.string.profile_level_badge)}: ${lv.badge ?: lv.score}  " + "★".repeat(lv.stars))
            Text(
                "${stringResource(R.string.profile_level_range)}: ${lv.min}..${lv.max}  ${stringResource(R.string.profile_level_baseline)}: ${lv.baseline}",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        OutlinedTextField(
            value = p.displayName,
            onValueChange = { profile.value = profile.value.copy(displayName = it.take(ProfileRules.MAX_NAME_LENGTH)) },
            label = { Text(stringResource(R.string.profile_name_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("profile-name"),
        )
        OutlinedTextField(
            value = ageText.value,
            onValueChange = { v ->
                ageText.value = v.filter(Char::isDigit).take(2)
                profile.value = profile.value.copy(age = ageText.value.toIntOrNull()?.takeIf { it in 18..99 })
            },
            label = { Text(stringResource(R.string.profile_age) + " (" + stringResource(R.string.profile_optional_note) + ")") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Text(stringResource(R.string.profile_gender), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Gender.entries.forEach { g ->
                FilterChip(
                    selected = g in p.genders,
                    onClick = { profile.value = p.copy(genders = if (g in p.genders) p.genders - g else p.genders + g) },
                    label = { Text(stringResource(g.label)) },
                )
            }
        }
        Text(stringResource(R.string.mood_heading), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MatchingMood.SELECTABLE.forEach { m ->
                val selected = m in p.matchingMoods
                FilterChip(
                    selected = selected,
                    enabled = selected || p.matchingMoods.size < MatchingMood.MAX_SELECTIONS,
                    onClick = { profile.value = p.copy(matchingMoods = if (selected) p.matchingMoods - m else p.matchingMoods + m) },
                    label = { Text("${m.symbol} ${stringResource(m.label)}") },
                )
            }
        }
        OutlinedTextField(
            value = p.text,
            onValueChange = { profile.value = profile.value.copy(text = it) },
            label = { Text(stringResource(R.string.profile_text_label)) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(stringResource(R.string.profile_photos_heading), style = MaterialTheme.typography.titleSmall)
        if (p.photos.isEmpty()) Text(stringResource(R.string.profile_no_photos), style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            p.photos.forEach { ref ->
                Column {
                    // No thumbnail shows until the loader has a bitmap for this blob.
                    photos.value[hex(ref.blobId)]?.let {
                        Image(it, null, Modifier.size(96.dp), contentScale = ContentScale.Crop)
                    }
                    // Deletes the blob on the server, then drops the reference from the saved profile.
                    TextButton(onClick = {
                        scope.launch {
                            busy.value = true
                            // Identity comparison (===) removes only this reference object, even
                            // if another entry compares equal to it.
                            val updated = profile.value.copy(photos = profile.value.photos.filterNot { it === ref })
                            withContext(Dispatchers.IO) {
                                runCatching {
                                    // If deleteMedia throws, the save is skipped and both the
                                    // stored profile and the screen keep the photo.
                                    ServerClient.deleteMedia(serverUrl.value, mnemonic, ref.blobId)
                                    // check turns a false from save into a failure, so the screen
                                    // state changes only after the local save worked.
                                    check(store.save(updated))
                                }
                            }.onSuccess {
                                profile.value = updated
                                status.value = activity.getString(R.string.profile_photo_removed)
                            }.onFailure { status.value = activity.getString(R.string.profile_profile_saved_error) }
                            busy.value = false
                        }
                    }, enabled = !busy.value) { Text(stringResource(R.string.photo_remove)) }
                }
            }
        }
        // Uploads need a registered account.
        OutlinedButton(
            onClick = { picker.launch("image/*") },
            enabled = !busy.value && onboarding.isRegistered() && p.photos.size < ProfileRules.MAX_PHOTOS,
        ) { Text(stringResource(R.string.profile_add_photo)) }

        Text(stringResource(R.string.profile_consents_heading), style = MaterialTheme.typography.titleSmall)
        ConsentRow(p.adultConfirmed, stringResource(R.string.profile_adult), "profile-adult") {
            profile.value = profile.value.copy(adultConfirmed = it)
        }
        Text(stringResource(R.string.profile_art9_heading), style = MaterialTheme.typography.titleSmall)
        ConsentRow(p.art9Confirmed, stringResource(R.string.profile_art9), "profile-art9") {
            profile.value = profile.value.copy(art9Confirmed = it)
        }

        Button(
            onClick = {
                val updated = profile.value.copy(displayName = profile.value.displayName.trim())
                val reason = ProfileRules.blockingReason(updated)
                if (reason != null) {
                    // The message is chosen from the fields in this order rather than from reason;
                    // reason itself is shown only when none of these three checks apply.
                    status.value = when {
                        updated.displayName.isEmpty() -> activity.getString(R.string.profile_name_required)
                        !updated.adultConfirmed -> activity.getString(R.string.profile_adult_missing)
                        !updated.art9Confirmed -> activity.getString(R.string.profile_art9_missing)
                        else -> reason
                    }
                    return@Button
                }
                val first = !complete.value
                busy.value = true
                status.value = activity.getString(R.string.profile_publish_pending)
                scope.launch {
                    // The local save comes first; if it fails, publishing is not attempted and
                    // busy is released.
                    if (!withContext(Dispatchers.IO) { store.save(updated) }) {
                        status.value = activity.getString(R.string.profile_profile_saved_error)
                        busy.value = false
                        return@launch
                    }
                    profile.value = updated
                    // Set by the callback passed to PublishProfileSaver and read only after the
                    // saver returns.
                    var published = false
                    // Invoked and awaited in this coroutine; it also receives the serverUrl,
                    // complete, status and busy states.
                    PublishProfileSaver(
                        serverUrl.value, mnemonic, city, updated, serverUrl, onboarding, activity,
                        { published = true }, complete, status, busy,
                    )()
                    // first was taken before the save, so only the publish that creates the
                    // account sets up E2EE and calls onProfileCreated.
                    if (published && first) {
                        withContext(Dispatchers.IO) {
                            // Any failure of the E2EE setup is absorbed here, and onProfileCreated
                            // runs regardless.
                            runCatching { E2eeInitializer(E2eeStore(activity), IdentityDerivation.pseudonymHex(mnemonic))() }
                        }
                        onProfileCreated()
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().testTag("profile-publish"),
        ) { Text(stringResource(if (complete.value) R.string.profile_save_publish else R.string.profile_create_account)) }
    }
}

/**
 * A checkbox with a test tag beside its label; every change goes straight to onChange.
 */
@Composable
private fun ConsentRow(checked: Boolean, text: String, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
