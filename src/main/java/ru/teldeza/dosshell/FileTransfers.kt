/*
 * Moves files between Android content providers and an SFTP server. For uploads, prepareUploads
 * checks the picked files and records the attributes of any remote files they would replace.
 * uploadFile then writes each file through withTemporaryFile and writeTransfer into a hidden
 * sibling and renames it into place, after confirming that the target still matches what
 * prepareUploads recorded. For downloads, createDownload makes a document in a user-chosen tree,
 * and downloadFile streams the remote file into it, deleting that document on any failure. Both
 * directions copy through copyTransfer, which checks for cancellation around every read and limits
 * how often progress is reported.
 */
package ru.teldeza.dosshell

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.RemoteFile
import net.schmizz.sshj.sftp.RenameFlags
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException

/**
 * Trailing slashes are stripped, so "/home/" and "/home" both give "/home/a.txt", and "/" gives
 * "/a.txt".
 */
internal fun remotePath(dir: String, name: String) =
    "${dir.trimEnd('/')}/$name"

internal fun ContentResolver.prepareUploads(
    sftp: SFTPClient, directory: String, uris: List<Uri>,
): UploadBatch {
    // Repeated URIs are dropped first, and one unreadable or empty metadata row aborts the whole
    // batch.
    val files = uris.distinct().map { uri ->
        val c = query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null
        ) ?: throw IOException("Не удалось прочитать сведения о файле")
        c.use {
            if (!it.moveToFirst())
                throw IOException("Не удалось прочитать сведения о файле")
            val ni = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val si = it.getColumnIndex(OpenableColumns.SIZE)
            val name = if (ni >= 0) it.getString(ni) else null
            // Names that could leave or alter the target directory are rejected: blank, ".", "..",
            // or containing a slash or NUL.
            if (name.isNullOrBlank() || name == "." || name == ".." ||
                name.contains('/') || name.contains('\u0000')
            ) throw IOException("Не удалось получить имя файла")
            // An unknown or negative size becomes null, which turns off the size check in
            // writeTransfer.
            val size = if (si >= 0 && !it.isNull(si)) it.getLong(si) else null
            UploadFile(uri, name, size?.takeIf { s -> s >= 0 })
        }
    }
    // Two different URIs with the same display name would write to one remote path, so the batch
    // fails and reports the first duplicate.
    files.groupingBy { it.name }.eachCount().entries.firstOrNull { it.value > 1 }?.let {
        throw IOException("Выбрано несколько файлов с именем «${it.key}»")
    }
    // Each target that already exists is recorded here, and existingFile throws if it is not a
    // regular file. Atomic rename support is required only when at least one target exists.
    val existing = files.mapNotNull { file ->
        val attrs = sftp.existingFile(remotePath(directory, file.name))
            ?: return@mapNotNull null
        if (!sftp.supportsAtomicReplacement())
            throw IOException("Сервер не поддерживает безопасную перезапись «${file.name}»")
        file.name to attrs
    }.toMap()
    return UploadBatch(directory, files, existing)
}

internal suspend fun SFTPClient.uploadFile(
    resolver: ContentResolver, batch: UploadBatch, file: UploadFile,
    checkCancelled: suspend () -> Unit, progress: (Long) -> Unit,
) {
    // original is the snapshot from prepareUploads, and null means the target was absent at that
    // time.
    val target = remotePath(batch.directory, file.name)
    val original = batch.existing[file.name]
    resolver.openInputStream(file.uri)?.use { source ->
        withTemporaryFile(
            target,
            { remote -> writeTransfer(remote, source, checkCancelled, progress, file.size) },
        ) { temporary ->
            checkCancelled()
            // The target is read again just before publishing, so if it appeared, vanished or
            // changed since preparation, the upload fails and withTemporaryFile removes the
            // temporary file.
            val current = existingFile(target)
            if (original != null || current != null) {
                if (original == null || current == null || !original.sameFileVersion(current)) {
                    throw IOException(
                        "Файл на сервере изменился. Повторите загрузку"
                    )
                }
                replaceFile(temporary, target, original, checkCancelled)
            } else {
                checkCancelled()
                // The target was absent at both checks, so a plain rename without OVERWRITE is
                // used.
                rename(temporary, target)
            }
        }
    } ?: throw IOException("Нет доступа к файлу")
}

// 0600: read and write for the owner only
internal fun privateFilePermissions(): FileAttributes =
    FileAttributes.Builder()
        .withPermissions(384)
        .build()

/**
 * The temporary file is placed in the target's own directory so the final rename stays within it,
 * and the dot prefix with a random UUID keeps each name distinct.
 */
internal fun temporarySibling(path: String): String =
    remotePath(path.substringBeforeLast('/'), ".dosshell-${UUID.randomUUID()}.part")

internal suspend fun SFTPClient.withTemporaryFile(
    target: String,
    write: suspend (RemoteFile) -> Unit,
    publish: suspend (String) -> Unit,
) {
    val temporary = temporarySibling(target)
    // EXCL makes the open fail instead of reusing an existing file, and mode 0600 keeps the
    // partial data private to the owner.
    val remote = open(
        temporary,
        EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.EXCL),
        privateFilePermissions(),
    )
    // The handle is closed before publish runs. Any error from writing or publishing, including
    // cancellation, triggers a best-effort removal of the temporary file before the original error
    // is rethrown.
    try {
        remote.use { write(it) }
        publish(temporary)
    } catch (e: Throwable) {
        runCatching { rm(temporary) }
        throw e
    }
}

internal suspend fun SFTPClient.writeTransfer(
    remote: RemoteFile, source: InputStream,
    checkCancelled: suspend () -> Unit, progress: (Long) -> Unit, expectedSize: Long?,
) {
    // Each write is sized so that the payload plus the request overhead fits the negotiated packet
    // limit. For example, a limit of 32768 and an overhead of 100 give 32668-byte chunks.
    val chunkSize = sftpEngine.subsystem.remoteMaxPacketSize - remote.outgoingPacketOverhead
    if (chunkSize <= 0)
        throw IOException("Сервер согласовал слишком маленький размер пакета")
    // Writing starts at offset 0, with up to 8 write requests sent before earlier ones are
    // acknowledged.
    remote.RemoteFileOutputStream(0L, 8).use { output ->
        val copied = copyTransfer(source, output, checkCancelled, progress, chunkSize)
        if (expectedSize != null && copied != expectedSize) {
            throw IOException("Размер исходного файла изменился во время передачи")
        }
    }
}

/**
 * Two attribute sets count as the same version only when size, mtime, mode, uid and gid all match.
 */
internal fun FileAttributes.sameFileVersion(other: FileAttributes) =
    size == other.size && mtime == other.mtime && mode.mask == other.mode.mask &&
        uid == other.uid && gid == other.gid

/**
 * SFTP version 5 and later (through rename flags) and the posix-rename extension both allow a
 * rename to replace an existing target.
 */
internal fun SFTPClient.supportsAtomicReplacement(): Boolean =
    version() >= 5 ||
        sftpEngine.supportsServerExtension("posix-rename", "openssh.com")

internal suspend fun SFTPClient.replaceFile(
    temporary: String, target: String, original: FileAttributes,
    checkCancelled: suspend () -> Unit,
) {
    // The replacement takes the original file's permission bits instead of the temporary file's
    // 0600.
    chmod(temporary, original.mode.permissionsMask)
    checkCancelled()
    rename(temporary, target, EnumSet.of(RenameFlags.OVERWRITE, RenameFlags.ATOMIC))
}

/**
 * lstat does not follow symlinks, so a symlink at the target is rejected by existingFile as not
 * being a regular file. Only NO_SUCH_FILE maps to null, and other errors propagate.
 */
internal fun SFTPClient.attributesOrNull(path: String): FileAttributes? = try {
    lstat(path)
} catch (e: SFTPException) {
    if (e.statusCode == Response.StatusCode.NO_SUCH_FILE) null else throw e
}

internal fun SFTPClient.existingFile(path: String): FileAttributes? {
    val attrs = attributesOrNull(path) ?: return null
    if (attrs.type != FileMode.Type.REGULAR) {
        throw IOException(
            "«${path.substringAfterLast('/')}» уже существует и не является обычным файлом"
        )
    }
    return attrs
}

internal fun ContentResolver.createDownload(tree: Uri, name: String): Uri {
    val parent = DocumentsContract.buildDocumentUriUsingTree(
        tree, DocumentsContract.getTreeDocumentId(tree)
    )
    // "Photo.JPG" gives "jpg", and a name without a dot gives no extension, which falls back to
    // octet-stream.
    val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension)
        ?: "application/octet-stream"
    return DocumentsContract.createDocument(this, parent, mime, name)
        ?: throw IOException("Не удалось создать файл «$name» на устройстве")
}

internal suspend fun SFTPClient.downloadFile(
    resolver: ContentResolver, file: DownloadFile, destination: Uri,
    checkCancelled: suspend () -> Unit, onSize: (Long) -> Unit, progress: (Long) -> Unit,
) {
    try {
        checkCancelled()
        // The size is read once when the file opens, and onSize lets the caller show the total
        // before copying starts.
        open(file.path).use { remote ->
            val size = remote.length()
            onSize(size)
            // The "wt" mode truncates any existing content in the destination.
            val output = resolver.openOutputStream(destination, "wt")
                ?: throw IOException("Нет доступа к файлу")
            output.use {
                remote.RemoteFileInputStream().use { input ->
                    val copied = copyTransfer(input, output, checkCancelled, progress)
                    if (copied != size) {
                        throw IOException(
                            "Размер файла изменился во время скачивания"
                        )
                    }
                }
            }
        }
        // A cancellation that arrives after the last byte still fails the download and removes the
        // document.
        checkCancelled()
    } catch (e: Throwable) {
        runCatching { DocumentsContract.deleteDocument(resolver, destination) }
        throw e
    }
}

private suspend fun copyTransfer(
    source: InputStream,
    destination: OutputStream,
    checkCancelled: suspend () -> Unit,
    progress: (Long) -> Unit,
    chunkSize: Int = 32768,
): Long {
    // The buffer never exceeds 32 KiB and shrinks to the upload chunk size when the server's
    // packet limit is smaller.
    val buffer = ByteArray(minOf(chunkSize, 32768))
    var total = 0L
    var reported = 0L
    coroutineContext.ensureActive()
    // Cancellation is checked before and after every blocking read, so a cancel that arrives
    // during a read stops the copy before the data is written.
    checkCancelled()
    var count = source.read(buffer)
    checkCancelled()
    while (count >= 0) {
        destination.write(buffer, 0, count)
        total += count
        // report progress at most every 100 ms
        val now = System.nanoTime()
        // Progress is reported only after 100 ms have passed since the last report, and the call
        // after the loop always delivers the exact total.
        if (now - reported >= 100_000_000L) {
            progress(total)
            reported = now
        }
        coroutineContext.ensureActive()
        checkCancelled()
        count = source.read(buffer)
        checkCancelled()
    }
    progress(total)
    return total
}
