/*
 * Resolves the server's login directory to an absolute path, then lists it into the shared
 * entries, path and selection state.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun loadInitialListing(
    sftp: Lazy<SFTPClient>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
) {
    val home = canonicalHome(sftp)
    fileBrowserList(sftp, entries, path, selected, home)
}
