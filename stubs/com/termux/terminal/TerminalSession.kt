/*
 * Stand-in for the Termux terminal-emulator library (com.termux.terminal), which no registry here
 * serves: only the members DosShell calls, written from those calls. Unlike the library's
 * session, this one runs no local process: its output is fed in with [append] and what is typed
 * goes out through [TerminalSessionClient.onWrite].
 */
package com.termux.terminal

class TerminalSession(transcriptRows: Int, val client: TerminalSessionClient) {
    val emulator: TerminalEmulator? = TerminalEmulator(this, 80, 24, transcriptRows, client)

    /** Sends typed bytes to the remote side. */
    fun write(data: ByteArray, offset: Int, count: Int) = client.onWrite(this, data, offset, count)

    /** Feeds remote output into the emulator. */
    fun append(data: ByteArray, count: Int) {
        emulator?.append(data, count)
        client.onTextChanged(this)
    }

    fun updateSize(columns: Int, rows: Int) {
        val emulator = emulator ?: return
        if (emulator.mColumns == columns && emulator.mRows == rows) return
        emulator.resize(columns, rows)
        client.onSizeChanged(this, columns, rows)
    }
}
