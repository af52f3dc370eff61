/*
 * Stand-in for the Termux terminal-emulator library (com.termux.terminal), which no registry here
 * serves: only the members DosShell calls, written from those calls.
 */
package com.termux.terminal

import android.view.KeyEvent

/** xterm input sequences for special keys. */
object KeyHandler {
    const val KEYMOD_ALT = 1
    const val KEYMOD_CTRL = 2
    const val KEYMOD_SHIFT = 4

    /** The sequence for [keyCode] with [keyMode] (KEYMOD_* bits), or null for a key it doesn't know. */
    fun getCode(keyCode: Int, keyMode: Int, cursorApp: Boolean, keypadApplication: Boolean): String? {
        // xterm's modifier parameter: 1 + shift(1) + alt(2) + ctrl(4).
        var modifier = 1
        if (keyMode and KEYMOD_SHIFT != 0) modifier += 1
        if (keyMode and KEYMOD_ALT != 0) modifier += 2
        if (keyMode and KEYMOD_CTRL != 0) modifier += 4
        fun letter(c: Char, app: Boolean) = when {
            modifier > 1 -> "\u001b[1;$modifier$c"
            app -> "\u001bO$c"
            else -> "\u001b[$c"
        }
        fun tilde(n: Int) = if (modifier > 1) "\u001b[$n;$modifier~" else "\u001b[$n~"
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> letter('A', cursorApp)
            KeyEvent.KEYCODE_DPAD_DOWN -> letter('B', cursorApp)
            KeyEvent.KEYCODE_DPAD_RIGHT -> letter('C', cursorApp)
            KeyEvent.KEYCODE_DPAD_LEFT -> letter('D', cursorApp)
            KeyEvent.KEYCODE_MOVE_HOME -> letter('H', cursorApp)
            KeyEvent.KEYCODE_MOVE_END -> letter('F', cursorApp)
            KeyEvent.KEYCODE_INSERT -> tilde(2)
            KeyEvent.KEYCODE_FORWARD_DEL -> tilde(3)
            KeyEvent.KEYCODE_PAGE_UP -> tilde(5)
            KeyEvent.KEYCODE_PAGE_DOWN -> tilde(6)
            KeyEvent.KEYCODE_F1 -> letter('P', true)
            KeyEvent.KEYCODE_F2 -> letter('Q', true)
            KeyEvent.KEYCODE_F3 -> letter('R', true)
            KeyEvent.KEYCODE_F4 -> letter('S', true)
            in KeyEvent.KEYCODE_F5..KeyEvent.KEYCODE_F12 ->
                tilde(intArrayOf(15, 17, 18, 19, 20, 21, 23, 24)[keyCode - KeyEvent.KEYCODE_F5])
            KeyEvent.KEYCODE_ENTER -> if (keyMode and KEYMOD_ALT != 0) "\u001b\r" else "\r"
            KeyEvent.KEYCODE_NUMPAD_ENTER -> if (keypadApplication) "\u001bOM" else "\r"
            KeyEvent.KEYCODE_TAB -> if (keyMode and KEYMOD_SHIFT != 0) "\u001b[Z" else "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            KeyEvent.KEYCODE_DEL -> if (keyMode and KEYMOD_ALT != 0) "\u001b\u007f" else "\u007f"
            else -> null
        }
    }
}
