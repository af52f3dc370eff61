package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.schmizz.sshj.sftp.RemoteResourceInfo

/**
 * Shows a selection checkbox in selection mode, otherwise a folder or document icon.
 */
@Composable
internal fun FileTypeIcon(
    isSelecting: Boolean,
    isSelected: Boolean,
    entry: RemoteResourceInfo
) {
    if (isSelecting) {
        Checkbox(
            checked = isSelected,
            onCheckedChange = null
        )
    } else {
        Icon(if (entry.isDirectory) Icons.Default.Folder else Icons.Default.Description, null)
    }
}
