/*
 * Creates an empty file or a directory at the target path, then re-lists the directory so the
 * shared entries, path and selection show it.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun createAndRefresh(
    directory: String,
    type: NewItem,
    target: String,
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
) {
    createItemOffMain(type, target, sftp)
    fileBrowserList(sftp, entries, path, selected, directory)
}
