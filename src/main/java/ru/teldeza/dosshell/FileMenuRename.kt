/*
 * Starts renaming an entry. It closes the action menu and puts a remote item for the entry into
 * the renaming state.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo

internal class FileMenuRename(
    private val entry: RemoteResourceInfo,
    private val fileMenu: MutableState<String?>,
    private val path: MutableState<String?>,
    private val renaming: MutableState<RemoteItem?>,
) : () -> Unit {
    override fun invoke() {
        fileMenu.value = null
        // The item is built from the current path and the entry.
        renaming.value = fileBrowserItem(path, entry)
    }
}
