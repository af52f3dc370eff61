/*
 * Stand-in for the Termux terminal-view library (com.termux.view), which no registry here serves:
 * only the members DosShell calls, written from those calls. A plain View that draws the attached
 * session's screen text in the scheme's colours and sends typed keys and IME text to the session.
 */
package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.termux.terminal.KeyHandler
import com.termux.terminal.TerminalColors
import com.termux.terminal.TerminalSession

class TerminalView(context: Context, attributes: AttributeSet?) : View(context, attributes) {
    var currentSession: TerminalSession? = null
        private set
    private var client: TerminalViewClient? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; textSize = 24f }

    init {
        isFocusable = true
    }

    fun setTerminalViewClient(client: TerminalViewClient) {
        this.client = client
    }

    fun setTextSize(size: Int) {
        paint.textSize = size.toFloat()
        updateSize()
        invalidate()
    }

    fun setTypeface(typeface: Typeface) {
        paint.typeface = typeface
        updateSize()
        invalidate()
    }

    /** Shows [session]; false when it was already shown. */
    fun attachSession(session: TerminalSession): Boolean {
        if (session === currentSession) return false
        currentSession = session
        updateSize()
        invalidate()
        return true
    }

    fun onScreenUpdated() = invalidate()

    private fun updateSize() {
        val cell = paint.measureText("M")
        if (width == 0 || height == 0 || cell <= 0f || paint.fontSpacing <= 0f) return
        val columns = maxOf(4, (width / cell).toInt())
        val rows = maxOf(4, (height / paint.fontSpacing).toInt())
        currentSession?.updateSize(columns, rows)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateSize()

    /**
     * Draws each row as plain text in the one foreground colour over the background, unlike
     * Termux's TerminalView, which renders every cell's own colours and attributes.
     */
    override fun onDraw(canvas: Canvas) {
        val emulator = currentSession?.emulator ?: return
        val colors = emulator.mColors.mCurrentColors
        paint.color = colors[TerminalColors.BACKGROUND]
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = colors[TerminalColors.FOREGROUND]
        var y = -paint.ascent()
        for (line in emulator.screenLines) {
            canvas.drawText(line, 0f, y, paint)
            y += paint.fontSpacing
        }
        paint.color = colors[TerminalColors.CURSOR]
        // The cursor: 0 a block, 1 an underline, 2 a bar.
        val cell = paint.measureText("M")
        val x = emulator.cursorColumn * cell
        val top = emulator.cursorRow * paint.fontSpacing
        val bottom = top + paint.fontSpacing
        when (emulator.cursorStyle) {
            1 -> canvas.drawRect(x, bottom - 3, x + cell, bottom, paint)
            2 -> canvas.drawRect(x, top, x + 3, bottom, paint)
            else -> {
                paint.alpha = 128
                canvas.drawRect(x, top, x + cell, bottom, paint)
            }
        }
    }

    /**
     * Here every finger lift counts as a tap. Termux's view passes touches through a gesture
     * recogniser, so scrolls and long presses there do not reach onSingleTapUp.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) client?.onSingleTapUp(event)
        return true
    }

    private fun send(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        currentSession?.write(bytes, 0, bytes.size)
    }

    /** Sends one typed code point with the latched Ctrl and Alt, or those held on a hardware keyboard. */
    fun inputCodePoint(codePoint: Int, ctrlDown: Boolean = false, altDown: Boolean = false) {
        if (currentSession == null) return
        val client = client
        val ctrl = client?.readControlKey() == true || ctrlDown
        val alt = client?.readAltKey() == true || altDown
        if (client?.onCodePoint(codePoint, ctrl) == true) return
        var c = codePoint
        if (ctrl) c = when (c) {
            in 'a'.code..'z'.code -> c - 'a'.code + 1
            in '@'.code..'_'.code -> c - '@'.code
            ' '.code -> 0
            '?'.code -> 127
            else -> c
        }
        if (c == '\n'.code) c = '\r'.code
        send((if (alt) "\u001b" else "") + String(Character.toChars(c)))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val session = currentSession ?: return super.onKeyDown(keyCode, event)
        val client = client
        var mode = 0
        if (client?.readControlKey() == true || event.isCtrlPressed) mode = mode or KeyHandler.KEYMOD_CTRL
        if (client?.readAltKey() == true || event.isAltPressed) mode = mode or KeyHandler.KEYMOD_ALT
        if (event.isShiftPressed) mode = mode or KeyHandler.KEYMOD_SHIFT
        val emulator = session.emulator ?: return true
        val code = KeyHandler.getCode(keyCode, mode, emulator.isCursorKeysApplicationMode, emulator.isKeypadApplicationMode)
        if (code != null) {
            if (client?.onKeyDown(keyCode, event) == true) return true
            send(code)
            return true
        }
        val unicode = event.getUnicodeChar(event.metaState and (KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv())
        if (unicode == 0) return super.onKeyDown(keyCode, event)
        inputCodePoint(unicode, event.isCtrlPressed, event.isAltPressed)
        return true
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_NULL
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                text.toString().codePoints().forEach { inputCodePoint(it) }
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(maxOf(1, beforeLength)) { send("\u007f") }
                return true
            }
        }
    }
}
