/*
 * Reads a picked image, normalizes it and encrypts it. It uploads the ciphertext, then appends a
 * reference holding the blob id, key and nonce to the profile and saves it locally. Any exception
 * or failed save becomes a failed Result.
 */
package org.jalvator.app.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.jalvator.app.R
import org.jalvator.app.business.Media
import org.jalvator.app.net.ServerClient

internal fun uploadPhotoResult(
    context: Context,
    uri: Uri,
    mnemonic: String,
    current: Profile,
    profileStore: ProfileStore,
    serverUrlState: MutableState<String>,
): Result<Profile> = runCatching {
    val stream = context.contentResolver.openInputStream(uri) ?: error("Could not read the selected image")
    val original = stream.use { it.readBytes() }
    // Falls back to image/jpeg when the resolver reports no type.
    val inputMime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val (mime, bytes) = normalizeImage(original, inputMime)
    val encrypted = Media.encrypt(bytes, mime) ?: error("Encryption failed")
    // Runs before the local save; only a thrown exception stops the profile update.
    ServerClient.uploadMedia(
        serverUrlState.value,
        mnemonic,
        encrypted.blobId,
        encrypted.ciphertext,
        false,
    )

    // Keep at most nine photos.
    val photos = (current.photos + PhotoRef(encrypted.blobId, encrypted.key, encrypted.nonce)).take(ProfileRules.MAX_PHOTOS)
    val updated = current.copy(photos = photos)
    if (!profileStore.save(updated)) error(context.getString(R.string.profile_profile_saved_error))
    updated
}
