/*
 * Draws the three-dot icon that marks one remote entry's action menu.
 */
package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.schmizz.sshj.sftp.RemoteResourceInfo

@Composable
internal fun FileMenuIcon(entry: RemoteResourceInfo) {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "Действия: ${entry.name}",
    )
}
