/*
 * Pastes each clipboard item into a remote directory over SFTP by running them through
 * fileBrowserTransfer, which drives the progress, status, error and cancelling states. For a move
 * batch, the shared clipboard loses each item only after its pasteItem call returns without
 * throwing, so items not yet moved stay in the clipboard. The directory listing is reloaded once
 * the transfer call finishes.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun fileBrowserPaste(
    batch: FileClipboard,
    directory: String,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    clipboard: MutableState<FileClipboard?>,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
) {
    // Per-item step: sftp.value creates the client on first access and reuses it afterwards; the
    // cancel check reads cancelRequested so pasteItem can stop partway through.
    fileBrowserTransfer(
        cancelRequested,
        cancelling,
        progress,
        status,
        error,
        batch.items,
        RemoteItem::name,
        { item, onSize, onProgress ->
            sftp.value.pasteItem(
                item,
                directory,
                batch.move,
                { fileBrowserCheckCancelled(cancelRequested) },
                onSize,
                onProgress,
            )
            // Example: clipboard [a, b]; moving a leaves [b]; moving b leaves an empty list, so
            // the clipboard becomes null.
            if (batch.move) {
                // Перемещённый элемент убираем из буфера; пустой буфер сбрасываем.
                clipboard.value = clipboard.value?.let { current ->
                    (current.items - item).takeIf { it.isNotEmpty() }?.let { current.copy(items = it) }
                }
            }
        },
    )
    // Перечитываем каталог после всех операций.
    fileBrowserRefreshAfterOperation(
        sftp,
        entries,
        path,
        selected,
        error,
        directory,
    )
}
