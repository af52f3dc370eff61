package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun saveEditedFile(file: EditableRemoteFile, updated: String, sftp: Lazy<SFTPClient>) {
    // No dispatcher switch here, so sftp.value is read on the caller's context.
    saveEditor(sftp.value, file, updated)
}
