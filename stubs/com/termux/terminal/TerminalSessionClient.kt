/*
 * Stand-in for the Termux terminal-emulator library (com.termux.terminal), which no registry here
 * serves: only the members DosShell calls, written from those calls.
 */
package com.termux.terminal

/** What a [TerminalSession] tells its owner. */
interface TerminalSessionClient {
    /** New output reached the emulator. */
    fun onTextChanged(session: TerminalSession)

    /** Bytes the user typed or pasted, to go to the remote side. */
    fun onWrite(session: TerminalSession, data: ByteArray, offset: Int, count: Int)

    /** The view gave the terminal a new size. */
    fun onSizeChanged(session: TerminalSession, columns: Int, rows: Int)

    /** 0 block, 1 underline, 2 bar. */
    fun getTerminalCursorStyle(): Int
}
