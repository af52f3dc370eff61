/*
 * Resolves the terminal scheme and typeface from Settings, falling back to the first list entry
 * when a stored id matches nothing; applyColors pushes the scheme into the termux-library shared
 * palette, then resets every active session emulator's colors so they pick up the new values.
 */
package ru.teldeza.dosshell

import android.content.Context
import android.graphics.Typeface
import com.termux.terminal.TerminalColors

/** Текущий шрифт и цвета терминала. */
object TerminalStyle {
    private val typefaces = HashMap<String, Typeface>()

    fun scheme(settings: Settings): TerminalScheme =
        TERMINAL_SCHEMES.find { it.id == settings.schemeId } ?: TERMINAL_SCHEMES.first()

    fun typeface(context: Context, settings: Settings): Typeface {
        val font = TERMINAL_FONTS.find { it.id == settings.fontId } ?: TERMINAL_FONTS.first()
        val asset = font.asset ?: return Typeface.MONOSPACE
        // Asset typefaces are loaded once per asset path and then reused from this map; the system
        // font needs no cache.
        return typefaces.getOrPut(asset) {
            Typeface.createFromAsset(context.assets, asset)
        }
    }

    /** Меняет общую палитру терминала и сбрасывает цвета живых эмуляторов. */
    fun applyColors(settings: Settings) {
        TerminalColors.COLOR_SCHEME.updateWith(scheme(settings).properties())
        Sessions.active.forEach { it.terminal?.emulator?.mColors?.reset() }
    }
}
