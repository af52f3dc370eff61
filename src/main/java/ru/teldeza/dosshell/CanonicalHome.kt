package ru.teldeza.dosshell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.SFTPClient

// Resolves the server's current (login) directory to an absolute path.
internal suspend fun canonicalHome(sftp: Lazy<SFTPClient>): String =
    withContext(Dispatchers.IO) { sftp.value.canonicalize(".") }
