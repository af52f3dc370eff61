/*
 * Builds the remote file browser screen on an SFTP client that is opened lazily from the session
 * transport. All screen state lives in remembered MutableState holders created here. These are
 * passed by reference to helper functions that read and write them from coroutines. One-shot
 * operations go through fileBrowserRun under the busy flag, while multi-item actions go through
 * fileBrowserTransfer with progress and a shared cancel flag. Android document pickers supply save
 * targets and upload sources, and their results start downloads or uploads. While a file is being
 * edited, TextEditor replaces the whole screen; otherwise the naming, confirm and properties
 * dialogs are drawn after the main column whenever their state is set.
 */
package ru.teldeza.dosshell

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import net.schmizz.sshj.sftp.RemoteResourceInfo

/** SFTP file browser over the session's transport. */
@Composable
fun FileBrowser(session: ActiveSession, onBack: () -> Unit) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val scope = rememberCoroutineScope()
    // sftp.value opens the SFTP client on first read and reuses it after that; a different session
    // gets a new lazy, and session.transport must be non-null by the time it is first read.
    val sftp = remember(session) { lazy { session.transport!!.sftp() } }
    fun <T> state(value: T) = mutableStateOf(value)
    val entries = remember { state(emptyList<RemoteResourceInfo>()) }
    val path = remember { state<String?>(null) }
    val selected = remember { state(emptySet<String>()) }
    val selecting = remember { state(false) }
    val fileMenu = remember { state<String?>(null) }
    val editing = remember { state<EditableRemoteFile?>(null) }
    val busy = remember { state(false) }
    val error = remember { state<String?>(null) }
    val status = remember { state<String?>(null) }
    val renaming = remember { state<RemoteItem?>(null) }
    val clipboard = remember { state<FileClipboard?>(null) }
    val properties = remember { state<RemoteResourceInfo?>(null) }
    val deleting = remember { state(emptyList<RemoteItem>()) }
    val pendingDownloads = remember { state(emptyList<DownloadFile>()) }
    val pendingUpload = remember { state<UploadBatch?>(null) }
    val creating = remember { state<NewItem?>(null) }
    // A plain atomic flag rather than Compose state, because transfer actions check it from IO
    // threads; cancelling mirrors it only so the UI can disable the cancel button.
    val cancelRequested = remember { AtomicBoolean() }
    val cancelling = remember { state(false) }
    val progress = remember { state<TransferProgress?>(null) }
    // Used for short operations that need busy, error and status handled; transfers are launched
    // directly on scope because fileBrowserTransfer manages its own progress and error.
    val run = { block: suspend () -> Unit -> fileBrowserRun(scope, busy, error, status, block) }

    // Runs once per session; path stays null until this listing succeeds, and while it is null the
    // toolbar shows no buttons.
    LaunchedEffect(session) { run { loadInitialListing(sftp, entries, path, selected) } }

    // Single-file save target: a tap fills pendingDownloads before launching, and the chosen
    // document receives that file; a null uri means the picker was cancelled and nothing happens.
    val saveAs = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        if (uri != null) scope.launch {
            fileBrowserTransfer(cancelRequested, cancelling, progress, status, error, pendingDownloads.value, saveAsNameSelector) { file, onSize, onProgress ->
                fileBrowserSaveAs(resolver, uri, sftp, cancelRequested, file, onProgress, onSize)
            }
        }
    }
    // Multi-file download target: the selection is copied into pendingDownloads before launch, and
    // every file in it is written into the chosen tree.
    val chooseDirectory = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) scope.launch {
            ChooseDirectoryTransfer(pendingDownloads.value, resolver, tree, sftp, cancelRequested, cancelling, progress, status, error).transfer()
        }
    }
    // Files go into the directory that is current when the picker returns; an empty pick, or no
    // listed directory yet, does nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val directory = path.value
        if (uris.isNotEmpty() && directory != null) run {
            fileBrowserPick(resolver, directory, uris, sftp, cancelRequested, cancelling, progress, status, error, entries, path, selected, pendingUpload)
        }
    }

    // The editor takes over the screen, and the early return skips the browser and all dialogs
    // until editing is set back to null.
    val file = editing.value
    if (file != null) {
        TextEditor(file, busy.value, error.value, onClose = { editing.value = null }) { text ->
            run { saveEditedFile(file, text, sftp, editing, status, path, entries, selected, error) }
        }
        return
    }
    val directory = path.value
    // Browsing is blocked while a run is busy or a transfer shows progress, so the listing and
    // selection are not changed under a running operation.
    val canBrowse = !busy.value && progress.value == null
    Column(Modifier.fillMaxSize()) {
        TopBar(directory ?: "Файлы", onBack)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            if (directory != null && canBrowse) {
                if (selecting.value) {
                    // selected holds only names, so the items are rebuilt from the current
                    // listing; a selected name missing from entries is dropped.
                    val chosen = entries.value.filter { it.name in selected.value }.map { fileBrowserItem(path, it) }
                    TextButton({ deleting.value = chosen }) { Text("Удалить") }
                    TextButton({ putOnClipboard(clipboard, selected, selecting, chosen, false) }) { Text("Копировать") }
                    TextButton({ putOnClipboard(clipboard, selected, selecting, chosen, true) }) { Text("Вырезать") }
                    TextButton({
                        // pendingDownloads must be set before launching, because the
                        // chooseDirectory callback reads it when the user returns.
                        pendingDownloads.value = chosen.map { DownloadFile(it.path, it.name) }
                        chooseDirectory.launch(null)
                    }) { Text("Скачать") }
                    TextButton({ selected.value = emptySet(); selecting.value = false }) { Text("Отмена") }
                } else {
                    TextButton({ run { openParentDirectory(path, sftp, entries, selected) } }) { Text("Вверх") }
                    TextButton({ run { reloadCurrentDirectory(path, sftp, entries, selected) } }) { Text("Обновить") }
                    TextButton({ creating.value = NewItem.File }) { Text("Новый файл") }
                    TextButton({ creating.value = NewItem.Folder }) { Text("Новая папка") }
                    TextButton({ pick.launch(arrayOf("*/*")) }) { Text("Загрузить") }
                    // Paste appears only while something is on the clipboard, and its label shows
                    // how many items will be pasted.
                    clipboard.value?.let { clip ->
                        TextButton({
                            scope.launch {
                                // Launched directly rather than through run, so busy stays false
                                // and the transfer's progress bar is what blocks browsing.
                                fileBrowserPaste(clip, directory, sftp, cancelRequested, clipboard, cancelling, progress, status, error, entries, path, selected)
                            }
                        }) { Text("Вставить (${clip.items.size})") }
                    }
                }
            }
        }
        progress.value?.let { p ->
            Column(Modifier.padding(horizontal = 16.dp)) {
                // index is zero-based, so the first of three files reads "1/3".
                Text("${p.index + 1}/${p.count} ${p.name}")
                val total = p.total
                // A determinate bar needs a known positive size; e.g. 512 of 2048 bytes fills a
                // quarter. A missing or zero total shows an indeterminate bar.
                if (total != null && total > 0) LinearProgressIndicator(progress = { p.copied.toFloat() / total }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
                // Only sets the flag: the running action stops at its next cancel check, and the
                // button stays disabled until fileBrowserTransfer resets cancelling.
                TextButton({ cancelRequested.set(true); cancelling.value = true }, enabled = !cancelling.value) { Text("Отменить") }
            }
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        status.value?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
        val items = entries.value
        val row = FileBrowserItem(
            items, canBrowse, scope, sftp, saveAs, selected, selecting, fileMenu, path, editing, busy, error,
            status, renaming, clipboard, properties, deleting, entries, pendingDownloads, context,
        )
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by entry name through RemoteResourceInfo::getName, and every row gets
            // the same content type from FileBrowserDefaultContentType.
            items(items.size, FileBrowserItemKey(RemoteResourceInfo::getName, items), FileBrowserItemContentType(FileBrowserDefaultContentType, items)) { index ->
                with(row) { Content(index) }
            }
        }
    }

    // The dialog is cleared before the create starts, and the new path is built from the directory
    // that was current when this composition ran.
    creating.value?.let { type ->
        NameDialog(if (type == NewItem.File) "Новый файл" else "Новая папка", "", onDismiss = { creating.value = null }) { name ->
            creating.value = null
            run { createAndRefresh(directory!!, type, remotePath(directory, name), sftp, entries, path, selected) }
        }
    }
    renaming.value?.let { item ->
        NameDialog("Переименовать", item.name, onDismiss = { renaming.value = null }) { name ->
            renaming.value = null
            run { renameAndRefresh(directory!!, item, name, sftp, entries, path, selected) }
        }
    }
    if (deleting.value.isNotEmpty()) {
        // The batch is captured here, so the delete works on the list named in the question even
        // though Confirm resets deleting to empty first.
        val batch = deleting.value
        Confirm("Удалить ${batch.joinToString { it.name }}?", deleting, emptyList()) {
            // The relisting clears the selection, so a deleted selection also ends selecting.
            selecting.value = false
            scope.launch {
                // Launched directly, like paste, so progress and cancel cover the delete.
                fileBrowserDeleteBatch(batch, directory!!, sftp, cancelRequested, cancelling, progress, status, error, entries, path, selected)
            }
        }
    }
    pendingUpload.value?.let { batch ->
        Confirm("Заменить на сервере: ${batch.existing.keys.joinToString()}?", pendingUpload, null) {
            scope.launch {
                fileBrowserUploadAction(batch, resolver, sftp, cancelRequested, cancelling, progress, status, error, entries, path, selected)
            }
        }
    }
    // The dialog stays open until properties is cleared by the close button or an outside tap.
    properties.value?.let { entry ->
        val attributes = entry.attributes
        AlertDialog(
            onDismissRequest = { properties.value = null },
            confirmButton = { TextButton({ properties.value = null }) { Text("Закрыть") } },
            title = { Text(entry.name) },
            text = {
                Text(
                    "${entry.path}\nТип: ${attributes.type}\nРазмер: ${attributes.size}\n" +
                        "Права: ${attributes.permissions.joinToString()}\nИзменён: ${Date(attributes.mtime * 1000)}",
                )
            },
        )
    }
}

/** Asks [question]; either answer resets [state] to [idle], yes also runs [onYes]. */
@Composable
private fun <T> Confirm(question: String, state: MutableState<T>, idle: T, onYes: () -> Unit) {
    // state is reset before onYes runs, so onYes must use values captured earlier, as the delete
    // and upload callers do.
    AlertDialog(
        onDismissRequest = { state.value = idle },
        confirmButton = { TextButton({ state.value = idle; onYes() }) { Text("Да") } },
        dismissButton = { TextButton({ state.value = idle }) { Text("Отмена") } },
        text = { Text(question) },
    )
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // The key-less remember starts from initial each time the dialog enters composition; callers
    // drop it from composition by clearing their state.
    var name by remember { mutableStateOf(initial) }
    // OK stays disabled until validRemoteName accepts the typed name; Cancel and an outside tap
    // both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Имя") }) },
        confirmButton = { TextButton({ onDone(name) }, enabled = validRemoteName(name)) { Text("OK") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}

@Composable
private fun TextEditor(file: EditableRemoteFile, busy: Boolean, error: String?, onClose: () -> Unit, onSave: (String) -> Unit) {
    // The local text is reset from file.text only when a different file object is edited; until
    // Save is pressed, edits stay in this composable.
    var text by remember(file) { mutableStateOf(file.text) }
    // The system back gesture closes the editor the same way as the top bar arrow, and unsaved
    // text is dropped.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize()) {
        TopBar(file.item.name, onClose)
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // Disabled while busy, so a second save cannot start while one is running.
        Button({ onSave(text) }, Modifier.padding(horizontal = 16.dp), enabled = !busy) { Text("Сохранить") }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().weight(1f).padding(16.dp))
    }
}
