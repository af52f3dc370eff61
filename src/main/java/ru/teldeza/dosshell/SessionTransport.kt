package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.SFTPClient

/** The link a terminal session runs over: SSH (SshTransport) or Mosh (MoshTransport). */
interface SessionTransport {
    /** The last failure can't be mended by trying again. */
    val fatal: Boolean

    /** The connection died without close(). */
    val dropped: Boolean

    fun sftp(): SFTPClient

    /** Connects and starts the shell; blocks. */
    fun open(columns: Int, rows: Int)

    /** Output of the shell; -1 at the end. Blocks. */
    fun read(buffer: ByteArray): Int

    fun write(buffer: ByteArray, offset: Int, count: Int)

    fun resize(columns: Int, rows: Int)

    fun close()
}
