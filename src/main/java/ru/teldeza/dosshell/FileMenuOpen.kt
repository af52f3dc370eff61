/*
 * Handles the menu's open action. It closes the menu, builds a remote item from the current path
 * and the entry, and opens that item in an editor. The open runs inside fileBrowserRun, which is
 * given the scope and the busy, error and status states.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal class FileMenuOpen(
    private val entry: RemoteResourceInfo,
    private val fileMenu: MutableState<String?>,
    private val path: MutableState<String?>,
    private val sftp: Lazy<SFTPClient>,
    private val editing: MutableState<EditableRemoteFile?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes at once, before the slower remote open starts.
        fileMenu.value = null
        val item = fileBrowserItem(path, entry)
        fileBrowserRun(scope, busy, error, status) {
            // The SFTP call runs on the IO dispatcher. If the lazy client has not been created
            // yet, it is created here.
            editing.value = withContext(Dispatchers.IO) { sftp.value.openEditor(item) }
        }
    }
}
