/*
 * Opens the action menu for one entry by storing the entry's name in the menu state.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo

internal class FileMenuSelect(
    private val entry: RemoteResourceInfo,
    private val fileMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The state holds a single name, so only one entry's menu can be open at a time.
        fileMenu.value = entry.name
    }
}
