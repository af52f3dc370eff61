/*
 * Renames an item on the SFTP server to the path built from directory and new name, on IO.
 */
package ru.teldeza.dosshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun renameItemOffMain(entry: RemoteItem, directory: String, name: String, sftp: Lazy<SFTPClient>): Unit = withContext(Dispatchers.IO) {
    sftp.value.renameItem(entry.path, remotePath(directory, name))
}
