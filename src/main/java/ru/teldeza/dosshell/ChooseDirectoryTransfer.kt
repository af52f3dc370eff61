/*
 * Downloads the given remote files over SFTP into a chosen document tree. It passes the list to
 * fileBrowserTransfer with a per-file step that creates a target document and copies into it. The
 * shared cancel flag is polled during each copy.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import net.schmizz.sshj.sftp.SFTPClient

internal class ChooseDirectoryTransfer(
    private val files: List<DownloadFile>,
    private val resolver: ContentResolver?,
    private val tree: Uri,
    private val sftp: Lazy<SFTPClient>,
    private val cancelRequested: AtomicBoolean,
    private val cancelling: MutableState<Boolean>,
    private val progress: MutableState<TransferProgress?>,
    private val status: MutableState<String?>,
    private val error: MutableState<String?>
) {
    suspend fun transfer() = fileBrowserTransfer(
        cancelRequested,
        cancelling,
        progress,
        status,
        error,
        files,
        DownloadFile::name
    ) { entry, onSize, onProgress ->
        val target = resolver!!.createDownload(tree, entry.name)
        // Reading sftp.value initializes the lazy client on first access. onSize and onProgress
        // come from fileBrowserTransfer, so the per-file byte counts feed its shared progress
        // state.
        sftp.value.downloadFile(
            resolver,
            entry,
            target,
            { fileBrowserCheckCancelled(cancelRequested) },
            onSize,
            onProgress
        )
    }
}
