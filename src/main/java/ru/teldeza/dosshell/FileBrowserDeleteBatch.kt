/*
 * Deletes each item in a batch recursively through fileBrowserTransfer, which drives the shared
 * cancel, progress, status and error states, then reloads the directory listing.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun fileBrowserDeleteBatch(
    batch: List<RemoteItem>,
    directory: String,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>
) {
    fileBrowserTransfer(
        cancelRequested,
        cancelling,
        progress,
        status,
        error,
        batch,
        RemoteItem::name
    ) { item, _, _ ->
        sftp.value.deleteTree(item.path, checkCancelled = { fileBrowserCheckCancelled(cancelRequested) })
    }
    // Reloads directory so the listing no longer shows the deleted items.
    fileBrowserRefreshAfterOperation(sftp, entries, path, selected, error, directory)
}
