package ru.teldeza.dosshell

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient

/** The terminal view's client: Ctrl and Alt come from the key bar's latched [modifiers]. */
class ViewClient(
    private val view: TerminalView,
    private val modifiers: Modifiers,
    private val vault: Vault,
) : TerminalViewClient {
    /** A tap brings up the keyboard. */
    override fun onSingleTapUp(e: MotionEvent) {
        view.requestFocus()
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun readControlKey() = modifiers.ctrl

    override fun readAltKey() = modifiers.alt

    /** The latched modifiers last for one key. */
    override fun onKeyDown(keyCode: Int, e: KeyEvent?): Boolean {
        modifiers.clear()
        return false
    }

    override fun onCodePoint(codePoint: Int, ctrlDown: Boolean): Boolean {
        modifiers.clear()
        return false
    }
}
