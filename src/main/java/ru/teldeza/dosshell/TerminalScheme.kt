package ru.teldeza.dosshell

import java.util.Properties

/** Цвета терминала: background, foreground и палитра ANSI. */
class TerminalScheme(
    val id: String,
    val name: String,
    val background: String,
    val foreground: String,
    ansi: String,
) {
    /** ANSI-цвета через пробел: обычные, затем яркие. */
    val colors: List<String> = ansi.split(' ')

    /** Свойства в формате цветовой схемы termux-library. */
    fun properties(): Properties = Properties().apply {
        // Colours are stored without '#'; the prefix is added here.
        setProperty("background", "#$background")
        setProperty("foreground", "#$foreground")
        // The cursor always takes the foreground colour.
        setProperty("cursor", "#$foreground")
        // The list index becomes the key: "ff6b6b" at index 1 gives color1 = #ff6b6b.
        colors.forEachIndexed { index, color -> setProperty("color$index", "#$color") }
    }
}
