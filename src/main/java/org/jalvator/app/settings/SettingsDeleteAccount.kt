/*
 * Deletes the account. On the IO dispatcher it asks the server for deletion when a mnemonic is
 * available, records that step, then wipes local data. On success the deletion record is cleared
 * before onAccountDeleted runs; on failure the status message depends on whether the server had
 * already accepted the request.
 */
package org.jalvator.app.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalvator.app.R
import org.jalvator.app.config.ServerConfig
import org.jalvator.app.identity.IdentityStore
import org.jalvator.app.profile.AccountDeletionDriver
import org.jalvator.app.profile.DeletionStateStore
import org.jalvator.app.profile.DeletionStatus

internal suspend fun deleteAccount(
	identityStore: IdentityStore,
	driver: AccountDeletionDriver,
	context: Context,
	deletionState: DeletionStateStore,
	onAccountDeleted: () -> Unit,
	deletionPendingLocalWipe: MutableState<Boolean>,
	busy: MutableState<Boolean>,
	serverStatus: MutableState<String>,
) {
	// A failed read is treated like a missing mnemonic, so deletion continues with the local wipe
	// only.
	val mnemonic = runCatching { identityStore.currentMnemonic() }.getOrNull()
	val result = withContext(Dispatchers.IO) {
		runCatching {
			// Without a mnemonic only the local data can be wiped.
			if (mnemonic != null) {
				driver.requestRemote(ServerConfig.read(context), mnemonic)
				// This is recorded only after requestRemote returns, so the failure branch can
				// tell a failed remote request from a failed local wipe.
				deletionState.markRemoteScheduled()
			}
			driver.wipeLocal()
		}
	}
	result.onSuccess {
		deletionState.clear()
		deletionPendingLocalWipe.value = false
		busy.value = false
		onAccountDeleted()
	}.onFailure { error ->
		val remoteAlreadyAccepted = deletionState.status() == DeletionStatus.REMOTE_SCHEDULED
		// True only when the server accepted but the local wipe threw, leaving local data still to
		// remove.
		deletionPendingLocalWipe.value = remoteAlreadyAccepted
		serverStatus.value = if (remoteAlreadyAccepted) {
			context.getString(R.string.profile_delete_local_failed, error.message ?: "")
		} else {
			context.getString(R.string.profile_delete_failed, error.message ?: "")
		}
		busy.value = false
	}
}

/**
 * Requests remote deletion unless already scheduled, then wipes local data; throws on failure.
 * On success the deletion record is cleared and onAccountDeleted runs.
 */
internal suspend fun AccountDeletionDriver.deleteRemoteThenWipeLocal(
	context: Context,
	identityStore: IdentityStore,
	deletionState: DeletionStateStore,
	onAccountDeleted: () -> Unit,
) {
	val mnemonic = runCatching { identityStore.currentMnemonic() }.getOrNull()
	withContext(Dispatchers.IO) {
		if (mnemonic != null && deletionState.status() != DeletionStatus.REMOTE_SCHEDULED) {
			requestRemote(ServerConfig.read(context), mnemonic)
			deletionState.markRemoteScheduled()
		}
		wipeLocal()
	}
	deletionState.clear()
	onAccountDeleted()
}
