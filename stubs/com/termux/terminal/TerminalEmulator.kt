/*
 * Stand-in for the Termux terminal-emulator library (com.termux.terminal), which no registry here
 * serves: only the members DosShell calls, written from those calls. It keeps output as plain
 * screen text: printable characters, CR, LF, backspace, tab and erase; other escape sequences are
 * parsed and skipped, except the modes the app reads (cursor keys and keypad application mode,
 * bracketed paste).
 */
package com.termux.terminal

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class TerminalEmulator(
    private val session: TerminalSession,
    columns: Int,
    rows: Int,
    private val transcriptRows: Int,
    private val client: TerminalSessionClient,
) {
    var mColumns = columns
        private set
    var mRows = rows
        private set
    val mColors = TerminalColors()

    var isCursorKeysApplicationMode = false
        private set
    var isKeypadApplicationMode = false
        private set
    var isBracketedPasteMode = false
        private set

    /** 0 block, 1 underline, 2 bar, from the client. */
    var cursorStyle = 0
        private set

    private val history = ArrayDeque<String>()
    private var screen = Array(rows) { CharArray(columns) { ' ' } }
    var cursorRow = 0
        private set
    var cursorColumn = 0
        private set

    private val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var pending = ByteArray(0)
    private var escape: StringBuilder? = null

    init {
        setCursorStyle()
    }

    fun setCursorStyle() {
        cursorStyle = client.getTerminalCursorStyle()
    }

    fun resize(columns: Int, rows: Int) {
        val lines = (0 until mRows).map { String(screen[it]) }
        screen = Array(rows) { r ->
            CharArray(columns) { c -> lines.getOrNull(r + maxOf(0, cursorRow - rows + 1))?.getOrNull(c) ?: ' ' }
        }
        cursorRow = minOf(cursorRow, rows - 1)
        cursorColumn = minOf(cursorColumn, columns - 1)
        mColumns = columns
        mRows = rows
    }

    /** Feeds [count] bytes of output; a UTF-8 sequence split between calls is kept for the next. */
    fun append(data: ByteArray, count: Int) {
        val input = ByteBuffer.wrap(pending + data.copyOf(count))
        val chars = CharBuffer.allocate(input.remaining() + 1)
        decoder.decode(input, chars, false)
        pending = ByteArray(input.remaining()).also { input.get(it) }
        chars.flip()
        for (c in chars) process(c)
    }

    private fun process(c: Char) {
        val sequence = escape
        if (sequence != null) {
            sequence.append(c)
            if (finished(sequence)) {
                escape = null
                apply(sequence.toString())
            }
            return
        }
        when (c) {
            '\u001b' -> escape = StringBuilder()
            '\r' -> cursorColumn = 0
            '\n', '\u000b', '\u000c' -> lineFeed()
            '\b' -> if (cursorColumn > 0) cursorColumn--
            '\t' -> cursorColumn = minOf(mColumns - 1, (cursorColumn / 8 + 1) * 8)
            else -> if (c >= ' ' && c != '\u007f') put(c)
        }
    }

    /** Whether the text after ESC is a whole sequence. */
    private fun finished(s: StringBuilder): Boolean {
        val first = s[0]
        return when (first) {
            '[' -> s.length > 1 && s.last() in '@'..'~'
            ']', 'P', '_', '^' -> s.endsWith("\u0007") || s.endsWith("\u001b\\")
            '(', ')', '*', '+', '#', '%' -> s.length == 2
            else -> true
        }
    }

    private fun apply(s: String) {
        when {
            s == "=" -> isKeypadApplicationMode = true
            s == ">" -> isKeypadApplicationMode = false
            s.startsWith("[?") && (s.endsWith("h") || s.endsWith("l")) -> {
                val on = s.endsWith("h")
                for (mode in s.substring(2, s.length - 1).split(';')) when (mode) {
                    "1" -> isCursorKeysApplicationMode = on
                    "2004" -> isBracketedPasteMode = on
                }
            }
            s.startsWith("[") -> csi(s.substring(1, s.length - 1), s.last())
        }
    }

    private fun csi(parameters: String, final: Char) {
        val numbers = parameters.split(';').map { it.toIntOrNull() }
        fun arg(i: Int, default: Int) = numbers.getOrNull(i)?.takeIf { it > 0 } ?: default
        when (final) {
            'A' -> cursorRow = maxOf(0, cursorRow - arg(0, 1))
            'B' -> cursorRow = minOf(mRows - 1, cursorRow + arg(0, 1))
            'C' -> cursorColumn = minOf(mColumns - 1, cursorColumn + arg(0, 1))
            'D' -> cursorColumn = maxOf(0, cursorColumn - arg(0, 1))
            'H', 'f' -> {
                cursorRow = (arg(0, 1) - 1).coerceIn(0, mRows - 1)
                cursorColumn = (arg(1, 1) - 1).coerceIn(0, mColumns - 1)
            }
            'J' -> when (numbers[0] ?: 0) {
                0 -> { clear(cursorRow, cursorColumn, mColumns); for (r in cursorRow + 1 until mRows) clear(r, 0, mColumns) }
                1 -> { for (r in 0 until cursorRow) clear(r, 0, mColumns); clear(cursorRow, 0, cursorColumn + 1) }
                else -> for (r in 0 until mRows) clear(r, 0, mColumns)
            }
            'K' -> when (numbers[0] ?: 0) {
                0 -> clear(cursorRow, cursorColumn, mColumns)
                1 -> clear(cursorRow, 0, cursorColumn + 1)
                else -> clear(cursorRow, 0, mColumns)
            }
        }
    }

    private fun clear(row: Int, from: Int, to: Int) = screen[row].fill(' ', from, minOf(to, mColumns))

    private fun put(c: Char) {
        if (cursorColumn >= mColumns) {
            cursorColumn = 0
            lineFeed()
        }
        screen[cursorRow][cursorColumn++] = c
    }

    private fun lineFeed() {
        if (cursorRow < mRows - 1) {
            cursorRow++
            return
        }
        history.addLast(String(screen[0]).trimEnd())
        while (history.size > transcriptRows) history.removeFirst()
        for (r in 0 until mRows - 1) screen[r] = screen[r + 1]
        screen[mRows - 1] = CharArray(mColumns) { ' ' }
    }

    /** The visible rows, right-trimmed. */
    val screenLines: List<String>
        get() = screen.map { String(it).trimEnd() }

    /** Scrollback and screen as one text, trailing blank lines left out. */
    val transcriptText: String
        get() = (history + screenLines).joinToString("\n").trimEnd()

    /**
     * Pastes [text] as typed input: control characters other than tab, CR and LF are dropped,
     * LF becomes CR, and bracketed-paste markers wrap it while that mode is on.
     */
    fun paste(text: String) {
        val clean = text.replace("\r\n", "\r").replace('\n', '\r')
            .filter { it == '\t' || it == '\r' || !it.isISOControl() }
        val wrapped = if (isBracketedPasteMode) "\u001b[200~$clean\u001b[201~" else clean
        val bytes = wrapped.toByteArray(Charsets.UTF_8)
        session.write(bytes, 0, bytes.size)
    }
}
