/*
 * Stand-in for the Termux terminal-view library (com.termux.view), which no registry here serves:
 * only the members DosShell calls, written from those calls.
 */
package com.termux.view

import android.view.KeyEvent
import android.view.MotionEvent

/** What a [TerminalView] asks of its owner. */
interface TerminalViewClient {
    fun onSingleTapUp(e: MotionEvent)

    /** Whether Ctrl / Alt apply to the next key. */
    fun readControlKey(): Boolean
    fun readAltKey(): Boolean

    /** Called for each key or typed code point before it is sent; true means it was handled. */
    fun onKeyDown(keyCode: Int, e: KeyEvent?): Boolean
    fun onCodePoint(codePoint: Int, ctrlDown: Boolean): Boolean
}
