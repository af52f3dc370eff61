/*
 * Holds the shell's user preferences as one immutable value; when decoding, fields absent from
 * stored data take the defaults shown here.
 */
package ru.teldeza.dosshell

import kotlinx.serialization.Serializable

/**
 * Every field is a val, so changing a setting means creating a new instance with copy().
 */
@Serializable
data class Settings(
    val fontSizeSp: Int = 12,
    val fontId: String = "jetbrains",      // id шрифта
    val schemeId: String = "dosshell",     // id терминальной цветовой схемы
    val cursorStyle: Int = 0,
    val keepScreenOn: Boolean = true,
    val scrollback: Int = 5000,
    val autoReconnect: Boolean = true,
    val appTheme: String = "dark",
    val keyBar: List<String> = DEFAULT_KEY_BAR,
)
