/*
 * Writes edited text back to a remote file, then closes the editor, reports success and refreshes
 * the shown listing.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.SFTPClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.RemoteResourceInfo

internal suspend fun saveEditedFile(file: EditableRemoteFile, updated: String, sftp: Lazy<SFTPClient>) {
    sftp.value.saveEditor(file, updated)
}

internal suspend fun saveEditedFile(
    file: EditableRemoteFile,
    updated: String,
    sftp: Lazy<SFTPClient>,
    editing: MutableState<EditableRemoteFile?>,
    status: MutableState<String?>,
    path: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    selected: MutableState<Set<String>>,
    error: MutableState<String?>,
) {
    // The write runs on IO; if it throws, the editor stays open and no status is set.
    withContext(Dispatchers.IO) {
        saveEditedFile(file, updated, sftp)
    }
    editing.value = null
    status.value = "Файл сохранён"
    // Expects a directory to be shown: a null path throws here, after the file is saved.
    fileBrowserRefreshAfterOperation(sftp, entries, path, selected, error, path.value!!)
}
