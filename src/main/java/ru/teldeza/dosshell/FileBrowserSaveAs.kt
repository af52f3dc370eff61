/*
 * Downloads a remote file into a user-chosen URI, passing the cancel flag check and the size and
 * progress callbacks through to downloadFile.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean
import net.schmizz.sshj.sftp.SFTPClient

/**
 * resolver must be non-null; onTotal receives the size and onProgress receives progress values.
 */
internal suspend fun fileBrowserSaveAs(
    resolver: ContentResolver?,
    uri: Uri,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    file: DownloadFile,
    onProgress: (Long) -> Unit,
    onTotal: (Long) -> Unit,
) = sftp.value.downloadFile(
    resolver!!,
    file,
    uri,
    checkCancelled = { fileBrowserCheckCancelled(cancelRequested) },
    onSize = onTotal,
    progress = onProgress,
)
