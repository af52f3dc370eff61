/*
 * Performs remote file operations over an SFTP client: creating, renaming, copying, moving and
 * deleting items, and loading and saving text for an editor. Copies and editor saves write into a
 * temporary file through withTemporaryFile. The final name is reached only by a later rename or
 * replaceFile, which runs after the source is checked to be unchanged. Directory copies fill a
 * temporary sibling directory recursively and rename it at the end, deleting it if anything fails.
 * Recursive copy and delete are bounded by a depth limit, check each server-returned name with
 * validRemoteName, and call a suspend cancellation callback between steps.
 */
package ru.teldeza.dosshell

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.EnumSet
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient

/**
 * 262144 bytes. It is checked against the reported size, the bytes actually read, and the UTF-8
 * size of saved text.
 */
private const val EDIT_LIMIT: Int = 256 * 1024
/**
 * The top-level call runs at depth 0, so any call at depth 128 throws.
 */
private const val TREE_DEPTH_LIMIT: Int = 128

/**
 * Rejects names that would change the path's meaning when joined onto a directory: blank, ".",
 * "..", any slash or NUL.
 */
fun validRemoteName(name: String): Boolean =
    name.isNotBlank() &&
        name != "." &&
        name != ".." &&
        '/' !in name &&
        '\u0000' !in name

fun SFTPClient.createEmptyFile(path: String) {
    // EXCL makes the open fail if the path already exists, so nothing is truncated. The empty use
    // block closes the handle at once, leaving a zero-length file.
    open(
        path,
        EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.EXCL),
        privateFilePermissions(),
    ).use { }
}

fun SFTPClient.renameItem(source: String, destination: String) {
    // Without this early return, requireAvailable would find the source itself and throw.
    if (source == destination) return
    requireAvailable(destination)
    rename(source, destination)
}

private fun SFTPClient.requireAvailable(path: String) {
    if (attributesOrNull(path) != null) {
        throw IOException("«${path.substringAfterLast('/')}» уже существует")
    }
}

fun SFTPClient.openEditor(item: RemoteItem): EditableRemoteFile {
    val attrs = existingFile(item.path) ?: throw IOException("Файл исчез с сервера")
    val bytes = readEditorBytes(item.path, attrs)
    val text = try {
        // A fresh decoder reports malformed bytes as an exception instead of substituting
        // replacement characters.
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: CharacterCodingException) {
        throw IOException("Редактор открывает только текст UTF-8", e)
    }
    // Valid UTF-8 can still hold control characters. For example, a NUL byte decodes but is
    // rejected here, while CR, LF and tab are allowed.
    if (text.any { it.isISOControl() && it !in "\r\n\t" }) {
        throw IOException("Редактор открывает только текстовые файлы")
    }
    // The raw bytes are kept so saveEditor can compare them with the server's current content.
    return EditableRemoteFile(item, attrs, bytes, text)
}

private fun SFTPClient.readEditorBytes(path: String, attrs: FileAttributes): ByteArray {
    // Fast rejection by reported size. The loop below still bounds what is actually read, since
    // the file can grow after the stat.
    if (attrs.size > EDIT_LIMIT) throw IOException("Редактор открывает файлы до 256 КБ")
    val output = ByteArrayOutputStream()
    open(path).use { file ->
        file.RemoteFileInputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                // Example: with 260000 bytes buffered, a further 8192-byte read gives 268192,
                // which exceeds 262144 and throws.
                if (output.size() + size > EDIT_LIMIT) {
                    throw IOException("Редактор открывает файлы до 256 КБ")
                }
                output.write(buffer, 0, size)
            }
        }
    }
    return output.toByteArray()
}

suspend fun SFTPClient.saveEditor(file: EditableRemoteFile, text: String) {
    // Unchanged text writes nothing and skips every server check.
    if (text == file.text) return
    if (!supportsAtomicReplacement()) {
        throw IOException("Сервер не поддерживает безопасную перезапись")
    }
    val bytes = text.toByteArray(Charsets.UTF_8)
    // The limit applies to encoded bytes, so multi-byte characters count more than once.
    if (bytes.size > EDIT_LIMIT) throw IOException("Текст превышает 256 КБ")
    val path = file.item.path
    withTemporaryFile(
        path,
        write = { target ->
            bytes.inputStream().use { source ->
                writeTransfer(target, source, {}, {}, bytes.size.toLong())
            }
        },
    ) { temporary ->
        val current = existingFile(path)
        // The file is re-read after the temporary copy is written. Any change in attributes or
        // bytes since openEditor aborts before the replacement.
        if (
            current == null ||
            !file.attributes.sameFileVersion(current) ||
            !file.content.contentEquals(readEditorBytes(path, current))
        ) {
            throw IOException("Файл на сервере изменился. Откройте его заново перед сохранением")
        }
        replaceFile(
            temporary,
            path,
            current,
            checkCancelled = { currentCoroutineContext().ensureActive() },
        )
    }
}

suspend fun SFTPClient.pasteItem(
    item: RemoteItem,
    directory: String,
    move: Boolean,
    checkCancelled: suspend () -> Unit,
    onSize: (Long) -> Unit,
    progress: (Long) -> Unit,
) {
    val destinationDirectory = canonicalize(directory)
    // lstat reports a symbolic link as itself rather than its target, so requireRegular later
    // rejects links.
    val source = lstat(item.path)
    if (source.type == FileMode.Type.DIRECTORY) {
        val sourcePath = canonicalize(item.path).trimEnd('/')
        // Example: source /a/b and destination /a/b/c match "/a/b/" and are rejected, while /a/bc
        // is allowed because of the trailing slash.
        if (destinationDirectory == sourcePath || destinationDirectory.startsWith("$sourcePath/")) {
            throw IOException("Нельзя вставить папку внутрь неё самой")
        }
    }
    if (move) {
        val parent = item.path.substringBeforeLast('/')
        // Moving into the item's own parent is a no-op. A path like "/x" has an empty parent,
        // which is treated as "/".
        if (canonicalize(parent.ifEmpty { "/" }) == destinationDirectory) return
    }

    val name = item.name
    val destination = if (move) {
        remotePath(destinationDirectory, name)
    } else {
        // Only copies get a non-clashing name. A move keeps the name, and renameItem throws if it
        // is taken.
        copyDestination(destinationDirectory, name, source)
    }
    checkCancelled()
    if (move) {
        renameItem(item.path, destination)
        return
    }
    if (source.type != FileMode.Type.DIRECTORY) {
        requireRegular(source)
        onSize(source.size)
        copyRegular(item.path, destination, source, checkCancelled, progress)
        return
    }

    val temporary = temporarySibling(destination)
    // 448 = rwx------ for the owner only
    sftpEngine.makeDir(temporary, FileAttributes.Builder().withPermissions(448).build())
    try {
        copyDirectoryContents(item.path, temporary, 0, checkCancelled)
        checkCancelled()
        requireAvailable(destination)
        rename(temporary, destination)
    } catch (error: Throwable) {
        // Cleanup failures are swallowed so the original error is rethrown. The no-op callback
        // lets cleanup run even after cancellation.
        runCatching {
            deleteTree(temporary, 0) { }
        }
        throw error
    }
}

private fun SFTPClient.copyDestination(
    directory: String,
    name: String,
    source: FileAttributes,
): String {
    val initial = remotePath(directory, name)
    if (attributesOrNull(initial) == null) return initial
    val dot = name.lastIndexOf('.')
    // Example: "report.txt" becomes "report (1).txt", while ".bashrc", and directories such as
    // "a.b", get the suffix after the whole name. At most 999 numbered names are tried.
    val base = if (source.type == FileMode.Type.DIRECTORY || dot <= 0) name.length else dot
    val stem = name.substring(0, base)
    val extension = name.substring(base)
    for (index in 1..999) {
        val candidate = remotePath(directory, "$stem ($index)$extension")
        if (attributesOrNull(candidate) == null) return candidate
    }
    throw IOException("Не удалось подобрать имя для копии «$name»")
}

private suspend fun SFTPClient.copyDirectoryContents(
    source: String,
    destination: String,
    depth: Int,
    checkCancelled: suspend () -> Unit,
) {
    checkTreeDepth(depth)
    for (entry in ls(source)) {
        checkCancelled()
        val name = entry.name
        if (!validRemoteName(name)) throw IOException("Сервер вернул недопустимое имя файла")
        val sourcePath = remotePath(source, name)
        val destinationPath = remotePath(destination, name)
        val attributes = lstat(sourcePath)
        if (attributes.type == FileMode.Type.DIRECTORY) {
            // Subdirectories are created inside the temporary tree, so they become visible only
            // with the final rename.
            mkdir(destinationPath)
            copyDirectoryContents(sourcePath, destinationPath, depth + 1, checkCancelled)
        } else {
            requireRegular(attributes)
            // Nested files report no progress.
            copyRegular(sourcePath, destinationPath, attributes, checkCancelled) { }
        }
    }
}

private fun requireRegular(attributes: FileAttributes) {
    if (attributes.type != FileMode.Type.REGULAR) {
        throw IOException("Копирование ссылок и специальных файлов не поддерживается")
    }
}

private suspend fun SFTPClient.copyRegular(
    source: String,
    destination: String,
    original: FileAttributes,
    checkCancelled: suspend () -> Unit,
    progress: (Long) -> Unit,
) {
    withTemporaryFile(
        destination,
        write = { temporary ->
            open(source).use { file ->
                file.RemoteFileInputStream().use { input ->
                    writeTransfer(temporary, input, checkCancelled, progress, original.size)
                }
            }
        },
    ) { temporary ->
        val current = existingFile(source)
        // The source is re-checked after the transfer so a copy of a file that changed midway is
        // discarded.
        if (current == null || !original.sameFileVersion(current)) {
            throw IOException("Исходный файл изменился во время копирования")
        }
        // The destination may have appeared since copyDestination chose it. Checking again here
        // turns that case into an error.
        requireAvailable(destination)
        checkCancelled()
        rename(temporary, destination)
    }
}

suspend fun SFTPClient.deleteTree(
    path: String,
    depth: Int = 0,
    checkCancelled: suspend () -> Unit,
) {
    checkTreeDepth(depth)
    checkCancelled()
    // lstat means a link to a directory is removed as a link and not descended into.
    if (lstat(path).type != FileMode.Type.DIRECTORY) {
        rm(path)
        return
    }
    for (entry in ls(path)) {
        val name = entry.name
        if (!validRemoteName(name)) throw IOException("Сервер вернул недопустимое имя файла")
        deleteTree(remotePath(path, name), depth + 1, checkCancelled)
    }
    // Children are removed first because rmdir needs an empty directory. Cancellation is checked
    // once more before it.
    checkCancelled()
    rmdir(path)
}

private fun checkTreeDepth(depth: Int) {
    if (depth >= TREE_DEPTH_LIMIT) throw IOException("Превышена глубина вложенности папок")
}
