/*
 * Lists the current directory again by passing the stored path to fileBrowserList as the target.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun reloadCurrentDirectory(
    path: MutableState<String?>,
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    selected: MutableState<Set<String>>,
) {
    // The path must be set before this call, because a null path makes the !! assertion throw.
    fileBrowserList(sftp, entries, path, selected, path.value!!)
}
