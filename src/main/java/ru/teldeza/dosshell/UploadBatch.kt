/*
 * Groups the files queued for one remote directory with SFTP attributes of existing entries, keyed
 * by string.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.FileAttributes

data class UploadBatch(
    val directory: String,
    val files: List<UploadFile>,
    val existing: Map<String, FileAttributes>
)
