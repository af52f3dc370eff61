package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

/**
 * Needs a current path: "/home/a" goes to "/home", and "/" stays "/".
 */
internal suspend fun openParentDirectory(
    path: MutableState<String?>,
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    selected: MutableState<Set<String>>,
) {
    // A top-level entry has an empty parent part, which means the root
    val parent = path.value!!.substringBeforeLast('/').ifEmpty { "/" }
    fileBrowserList(sftp, entries, path, selected, parent)
}
