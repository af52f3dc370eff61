/*
 * Turns device URIs into an upload batch for a remote directory, building it on the IO dispatcher
 * because prepareUploads talks to SFTP. If any targets already exist, the batch is stored in
 * pendingUpload for the caller to resolve; otherwise it is uploaded at once.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun fileBrowserPick(
    resolver: ContentResolver?,
    directory: String,
    uris: List<Uri>,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>,
    pendingUpload: MutableState<UploadBatch?>,
) {
    val batch = withContext(Dispatchers.IO) {
        // resolver must be non-null here, or `!!` throws NullPointerException before anything is
        // prepared.
        resolver!!.prepareUploads(sftp.value, directory, uris)
    }

    // The upload does not start in this case; it waits for whatever reads pendingUpload.
    if (batch.existing.isNotEmpty()) {
        pendingUpload.value = batch
    } else {
        fileBrowserUpload(
            batch,
            resolver,
            sftp,
            cancelRequested,
            cancelling,
            progress,
            status,
            error,
            entries,
            path,
            selected,
        )
    }
}
