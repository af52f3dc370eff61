/*
 * Bundles a remote item with its SFTP file attributes, bytes and text.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.FileAttributes

data class EditableRemoteFile(
    val item: RemoteItem,
    val attributes: FileAttributes,
    val content: ByteArray,
    val text: String,
)
