/*
 * Hands an UploadBatch, a ContentResolver and the browser's shared cancel, progress and listing
 * states to fileBrowserUpload unchanged.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import androidx.compose.runtime.MutableState
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun fileBrowserUploadAction(
    batch: UploadBatch,
    resolver: ContentResolver,
    sftp: Lazy<SFTPClient>,
    cancelRequested: AtomicBoolean,
    cancelling: MutableState<Boolean>,
    progress: MutableState<TransferProgress?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    entries: MutableState<List<RemoteResourceInfo>>,
    path: MutableState<String?>,
    selected: MutableState<Set<String>>
) {
    // Arguments are positional and several share the type MutableState<String?>, so reordering
    // parameters in either function can swap them without a compile error.
    fileBrowserUpload(batch, resolver, sftp, cancelRequested, cancelling, progress, status, error, entries, path, selected)
}
