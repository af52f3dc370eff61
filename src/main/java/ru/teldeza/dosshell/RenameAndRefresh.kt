/*
 * Renames a remote item within the given directory, then re-lists that directory into the shared
 * state once the rename has returned.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun renameAndRefresh(
    directory: String,
    entry: RemoteItem,
    name: String,
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
) {
    renameItemOffMain(entry, directory, name, sftp)
    fileBrowserList(sftp, entries, path, selected, directory)
}
