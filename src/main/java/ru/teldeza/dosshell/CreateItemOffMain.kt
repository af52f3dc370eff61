/*
 * Creates an empty file or a directory on the SFTP server, on the IO dispatcher.
 */
package ru.teldeza.dosshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun createItemOffMain(type: NewItem, target: String, sftp: Lazy<SFTPClient>): Unit = withContext(Dispatchers.IO) {
    // Any type other than File creates a directory.
    if (type == NewItem.File) {
        sftp.value.createEmptyFile(target)
    } else {
        sftp.value.mkdir(target)
    }
}
