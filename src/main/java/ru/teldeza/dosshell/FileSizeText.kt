/*
 * Shows a remote file's size in short readable units; directories get no text.
 */
package ru.teldeza.dosshell

import android.content.Context
import android.text.format.Formatter
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.schmizz.sshj.sftp.RemoteResourceInfo

@Composable
internal fun FileSizeText(
    entry: RemoteResourceInfo,
    context: Context
) {
    if (!entry.isDirectory) {
        Text(Formatter.formatShortFileSize(context, entry.attributes.size))
    }
}
