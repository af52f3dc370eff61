/*
 * Holds the browser's shared coroutine helpers and row behaviour. fileBrowserRun wraps short
 * operations in the busy flag. fileBrowserTransfer walks a list of items on Dispatchers.IO,
 * publishes TransferProgress and turns TransferCancelled into a cancelled status. Listing goes
 * through fileBrowserList, which replaces entries, path and selection together; the refresh
 * variant reports a failure as the error instead of throwing. The row helpers turn taps, long
 * presses and the menu button into selection changes, directory listings or a save-as download.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

/** Lists [directory] (folders first, then by name) and makes it the current path. */
internal suspend fun fileBrowserList(
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
    directory: String,
) {
    // The SFTP call runs on IO. Since false sorts before true, folders come before files, and then
    // names are compared case-insensitively; e.g. folder "A" with files "b.txt" and "a.txt" lists
    // as A, a.txt, b.txt.
    val listing = withContext(Dispatchers.IO) {
        sftp.value.ls(directory).filter { it.name != "." && it.name != ".." }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    }
    // The states are set only after ls succeeds, so a failed listing leaves the old entries, path
    // and selection in place.
    entries.value = listing
    path.value = directory
    // The selection is cleared because its names belong to the previous listing.
    selected.value = emptySet()
}

/** Relists [directory] after an operation; a failure shows as the error. */
internal suspend fun fileBrowserRefreshAfterOperation(
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
    error: MutableState<String?>,
    directory: String,
) {
    // Ordinary exceptions are caught so a failed relist after a transfer only shows its message;
    // the caller continues normally.
    try {
        fileBrowserList(sftp, entries, path, selected, directory)
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    }
}

/** Runs [block] while busy; its failure shows as the error. */
internal fun fileBrowserRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    block: suspend () -> Unit,
) {
    scope.launch {
        // busy is set inside the launched coroutine, so it turns true only once the coroutine
        // starts, not when run is called.
        busy.value = true
        error.value = null
        status.value = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: e.toString()
        } finally {
            // busy is cleared on success, failure and cancellation alike.
            busy.value = false
        }
    }
}

/**
 * Runs [action] on each of [items] off the main thread with progress (file index and bytes) and
 * a cancel; the first failure stops the rest and shows as the error.
 */
internal suspend fun <T> fileBrowserTransfer(
    cancelRequested: AtomicBoolean,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    items: List<T>,
    name: (T) -> String,
    action: suspend (T, onSize: (Long) -> Unit, onProgress: (Long) -> Unit) -> Unit,
) {
    // The flag is cleared at the start, so a cancel pressed during an earlier transfer does not
    // stop this one.
    cancelRequested.set(false)
    error.value = null
    status.value = null
    try {
        // Items run one at a time in list order; an exception from any item leaves the loop, and
        // the items after it are not attempted.
        items.forEachIndexed { index, item ->
            progress.value = TransferProgress(index, items.size, name(item))
            withContext(Dispatchers.IO) {
                // The onSize and onProgress callbacks copy the current TransferProgress, and each
                // new item starts a fresh one, so the total and copied counts reset per item.
                action(
                    item,
                    { size -> progress.value = progress.value?.copy(total = size) },
                    { copied -> progress.value = progress.value?.copy(copied = copied) },
                )
            }
        }
        // Reached only after every item finished; the count is of items, not bytes.
        status.value = "Готово: ${items.size}"
    } catch (e: TransferCancelled) {
        // TransferCancelled, raised through the cancel check, ends the batch; items already
        // finished remain done.
        status.value = "Отменено"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        // Clearing progress re-enables browsing, and resetting cancelling re-enables the cancel
        // button for the next transfer.
        progress.value = null
        cancelling.value = false
    }
}

/** Uploads [batch] and relists its directory. */
internal suspend fun fileBrowserUpload(
    batch: UploadBatch,
    resolver: ContentResolver?,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
) {
    fileBrowserTransfer(cancelRequested, cancelling, progress, status, error, batch.files, UploadFile::name) { file, onSize, onProgress ->
        file.size?.let(onSize)
        sftp.value.uploadFile(resolver!!, batch, file, { fileBrowserCheckCancelled(cancelRequested) }, onProgress)
    }
    // Relists the directory the batch was prepared for, which may differ from the path the user
    // has since opened.
    fileBrowserRefreshAfterOperation(sftp, entries, path, selected, error, batch.directory)
}

/** The listing entry as an item under the current path. */
internal fun fileBrowserItem(path: MutableState<String?>, entry: RemoteResourceInfo) =
    RemoteItem(remotePath(path.value!!, entry.name), entry.name)

/** Puts [items] on the clipboard to copy, or to move when [move], and ends the selection. */
internal fun putOnClipboard(
    clipboard: MutableState<FileClipboard?>,
    selected: MutableState<Set<String>>,
    selecting: MutableState<Boolean>,
    items: List<RemoteItem>,
    move: Boolean,
) {
    // Replaces any earlier clipboard; the items are pasted later into whatever directory is
    // current when Paste is pressed.
    clipboard.value = FileClipboard(items, move)
    selected.value = emptySet()
    selecting.value = false
}

internal fun fileBrowserSelection(selected: MutableState<Set<String>>): Set<String> = selected.value

internal fun fileBrowserSelecting(selecting: MutableState<Boolean>): Boolean = selecting.value

internal fun SemanticsPropertyReceiver.fileItemSemantics(isSelected: Boolean) {
    // Exposes the row's selection state to accessibility services.
    selected = isSelected
}

/** A long press starts a selection with this entry. */
internal fun fileItemSelect(entry: RemoteResourceInfo, selected: MutableState<Set<String>>, selecting: MutableState<Boolean>) {
    selecting.value = true
    // Adds to any existing selection rather than replacing it.
    selected.value = selected.value + entry.name
}

/**
 * A tap: while selecting it toggles the entry; else a folder opens and a file is saved to the
 * device (CreateDocument).
 */
internal fun fileItemClick(
    isSelected: Boolean,
    entry: RemoteResourceInfo,
    saveAs: ManagedActivityResultLauncher<String, Uri?>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    path: MutableState<String?>,
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    pendingDownloads: MutableState<List<DownloadFile>>,
) {
    // Built from the current path, which must be non-null by the time a row is tapped.
    val item = fileBrowserItem(path, entry)
    when {
        selecting.value -> {
            // Toggles by the isSelected flag the row passes in; removing the last name ends
            // selection mode, e.g. {a} minus a leaves {}, so selecting turns false.
            selected.value = if (isSelected) selected.value - entry.name else selected.value + entry.name
            if (selected.value.isEmpty()) selecting.value = false
        }
        entry.isDirectory -> fileBrowserRun(scope, busy, error, status) {
            // Opening a folder replaces the listing and clears the selection.
            fileBrowserList(sftp, entries, path, selected, item.path)
        }
        else -> {
            // The single file is staged before launching, because the saveAs callback reads
            // pendingDownloads; the remote name is offered as the file name.
            pendingDownloads.value = listOf(DownloadFile(item.path, item.name))
            saveAs.launch(item.name)
        }
    }
}

@Composable
internal fun fileItemHeadline(entry: RemoteResourceInfo) {
    Text(entry.name)
}

/** The row's menu button and its menu. */
@Composable
internal fun fileItemMenu(
    entry: RemoteResourceInfo,
    canBrowse: Boolean,
    fileMenu: MutableState<String?>,
    scope: CoroutineScope,
    sftp: Lazy<SFTPClient>,
    path: MutableState<String?>,
    editing: MutableState<EditableRemoteFile?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    renaming: MutableState<RemoteItem?>,
    clipboard: MutableState<FileClipboard?>,
    selected: MutableState<Set<String>>,
    selecting: MutableState<Boolean>,
    properties: MutableState<RemoteResourceInfo?>,
    deleting: MutableState<List<RemoteItem>>,
) {
    Box {
        // The menu button is disabled while browsing is blocked, so no menu action starts during a
        // busy run or transfer.
        IconButton(onClick = FileMenuSelect(entry, fileMenu), enabled = canBrowse) { FileMenuIcon(entry) }
        val menu = FileBrowserDropdownMenu(
            entry, scope, sftp, fileMenu, path, editing, busy, error, status,
            renaming, clipboard, selected, selecting, properties, deleting,
        )
        // A menu is open only for the row whose name equals fileMenu, so at most one row menu is
        // open at a time.
        DropdownMenu(expanded = fileMenu.value == entry.name, onDismissRequest = FileMenuClose(fileMenu)) { menu(this) }
    }
}
