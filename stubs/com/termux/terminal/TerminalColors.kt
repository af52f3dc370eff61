/*
 * Stand-in for the Termux terminal-emulator library (com.termux.terminal), which no registry here
 * serves: only the members DosShell calls, written from those calls.
 */
package com.termux.terminal

import android.graphics.Color
import java.util.Properties

/** One emulator's colours: 0..15 the ANSI palette, then foreground, background and cursor. */
class TerminalColors {
    val mCurrentColors = IntArray(SIZE)

    init {
        reset()
    }

    /** Takes the shared scheme's colours again. */
    fun reset() {
        COLOR_SCHEME.mDefaultColors.copyInto(mCurrentColors)
    }

    companion object {
        const val FOREGROUND = 16
        const val BACKGROUND = 17
        const val CURSOR = 18
        const val SIZE = 19

        /** The scheme every emulator starts from. */
        @JvmField
        val COLOR_SCHEME = TerminalColorScheme()
    }
}

class TerminalColorScheme {
    val mDefaultColors = IntArray(TerminalColors.SIZE).also {
        for (i in 0 until 16) it[i] = Color.GRAY
        it[TerminalColors.FOREGROUND] = Color.WHITE
        it[TerminalColors.BACKGROUND] = Color.BLACK
        it[TerminalColors.CURSOR] = Color.WHITE
    }

    /** Reads "foreground", "background", "cursor" and "color0".."color15" as #rrggbb. */
    fun updateWith(properties: Properties) {
        for (name in properties.stringPropertyNames()) {
            val index = when (name) {
                "foreground" -> TerminalColors.FOREGROUND
                "background" -> TerminalColors.BACKGROUND
                "cursor" -> TerminalColors.CURSOR
                else -> name.removePrefix("color").toIntOrNull()?.takeIf { name.startsWith("color") && it in 0..15 }
            } ?: continue
            mDefaultColors[index] = Color.parseColor(properties.getProperty(name))
        }
    }
}
