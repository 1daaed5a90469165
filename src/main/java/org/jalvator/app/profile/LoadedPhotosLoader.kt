/*
 * Builds a map of decoded photo bitmaps for the current profile. Each photo's sealed blob is
 * downloaded from the current server URL, decrypted with that photo's key and nonce, and then
 * decoded into a bitmap.
 */
package org.jalvator.app.profile

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.jalvator.app.business.Media
import org.jalvator.app.net.ServerClient

/**
 * Downloads and decrypts every photo of the profile. A photo that fails to download,
 * decrypt or decode is skipped. The bitmaps are keyed by the blob id in hex.
 */
internal class LoadedPhotosLoader(
    private val profileState: MutableState<Profile>,
    private val mnemonic: String,
    private val serverUrlState: MutableState<String>,
) {
    suspend operator fun invoke(): Map<String, ImageBitmap> {
        val out = mutableMapOf<String, ImageBitmap>()
        // The photo list is read from the state once, and photos are fetched one after another.
        for (photo in profileState.value.photos) {
            // Exceptions are caught per photo, so one failed download or decrypt does not stop the
            // others.
            runCatching {
                val sealedBlob = ServerClient.downloadMedia(
                    serverUrlState.value, mnemonic, photo.blobId
                )
                // A null from decrypt ends only this photo's block, and the loop continues.
                val jpeg = Media.decrypt(
                    Media.Envelope(
                        photo.key, photo.nonce, photo.blobId, sealedBlob,
                    )
                ) ?: return@runCatching
                // decodeByteArray returns null for bytes it cannot decode, which also skips the
                // photo.
                val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return@runCatching
                // If two photos share a blobId, the later bitmap replaces the earlier one.
                out[hex(photo.blobId)] = bmp.asImageBitmap()
            }
        }
        return out
    }
}
