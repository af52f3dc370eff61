/*
 * Defines the app's dark and light Material color schemes, the selectable terminal color schemes
 * and fonts, and the DosShellTheme composable that wraps UI content. DosShellTheme chooses Dark or
 * Light from a mode string, while the terminal lists are read by TerminalStyle, which treats the
 * first entry of each list as the default when a saved id is not found. The app colors and the
 * terminal colors are independent: switching the Material scheme leaves the terminal palette
 * unchanged.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Used as primary only in the dark scheme; the light scheme sets its own primary.
 */
private val Accent = Color(0xFF7CE0B8)

// Тёмная тема приложения.
private val Dark = darkColorScheme(
    primary = Accent, onPrimary = Color(0xFF06291D),
    primaryContainer = Color(0xFF173B30), onPrimaryContainer = Color(0xFFB4F2D8),
    secondaryContainer = Color(0xFF232833), onSecondaryContainer = Color(0xFFD7DCE5),
    background = Color(0xFF0F1115), onBackground = Color(0xFFE6E9EF),
    surface = Color(0xFF0F1115), onSurface = Color(0xFFE6E9EF),
    surfaceVariant = Color(0xFF1A1E26), onSurfaceVariant = Color(0xFF9AA3B2),
    outline = Color(0xFF3A4150), outlineVariant = Color(0xFF2A303B),
    surfaceContainer = Color(0xFF171A21),
    surfaceContainerHigh = Color(0xFF1E222B),
    surfaceContainerHighest = Color(0xFF262B35),
)

// Светлая тема приложения.
private val Light = lightColorScheme(
    primary = Color(0xFF0C7A5A),
    primaryContainer = Color(0xFFCDF3E3), onPrimaryContainer = Color(0xFF00281C),
    background = Color(0xFFF6F7F9),
    surface = Color(0xFFF6F7F9),
    surfaceVariant = Color(0xFFE9ECF1),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFF0F2F5),
)

/**
 * Each entry gives the id matched against settings.schemeId, a display name, background and
 * foreground as hex without '#', and a space-separated ANSI palette that properties() turns into
 * numbered color keys with '#' added, so the Dracula string's sixteen values become color0 through
 * color15. Order matters because the first entry is the fallback.
 */
val TERMINAL_SCHEMES = listOf(
    TerminalScheme("dosshell", "DosShell",
        "0f1115", "d7dce5",
        "1b1f27 ff6b6b 7ce0b8 ffd479 6cb6ff c792ea 5fd7d7 d7dce5 4a5262 ff8787 9af0cd ffe3a0 9accff dcb0f2 8be8e8 ffffff"),
    TerminalScheme("dracula", "Dracula",
        "282a36", "f8f8f2",
        "21222c ff5555 50fa7b f1fa8c bd93f9 ff79c6 8be9fd f8f8f2 6272a4 ff6e6e 69ff94 ffffa5 d6acff ff92df a4ffff ffffff"),
    TerminalScheme("tokyo", "Tokyo Night",
        "1a1b26", "c0caf5",
        "15161e f7768e 9ece6a e0af68 7aa2f7 bb9af7 7dcfff a9b1d6 414868 f7768e 9ece6a e0af68 7aa2f7 bb9af7 7dcfff c0caf5"),
    TerminalScheme("catppuccin", "Catppuccin Mocha",
        "1e1e2e", "cdd6f4",
        "45475a f38ba8 a6e3a1 f9e2af 89b4fa f5c2e7 94e2d5 bac2de 585b70 f38ba8 a6e3a1 f9e2af 89b4fa f5c2e7 94e2d5 a6adc8"),
    TerminalScheme("nord", "Nord",
        "2e3440", "d8dee9",
        "3b4252 bf616a a3be8c ebcb8b 81a1c1 b48ead 88c0d0 e5e9f0 4c566a bf616a a3be8c ebcb8b 81a1c1 b48ead 8fbcbb eceff4"),
    TerminalScheme("gruvbox", "Gruvbox Dark",
        "282828", "ebdbb2",
        "282828 cc241d 98971a d79921 458588 b16286 689d6a a89984 928374 fb4934 b8bb26 fabd2f 83a598 d3869b 8ec07c ebdbb2"),
    TerminalScheme("onedark", "One Dark",
        "282c34", "abb2bf",
        "282c34 e06c75 98c379 e5c07b 61afef c678dd 56b6c2 abb2bf 5c6370 e06c75 98c379 e5c07b 61afef c678dd 56b6c2 ffffff"),
    TerminalScheme("monokai", "Monokai",
        "272822", "f8f8f2",
        "272822 f92672 a6e22e f4bf75 66d9ef ae81ff a1efe4 f8f8f2 75715e f92672 a6e22e f4bf75 66d9ef ae81ff a1efe4 f9f8f5"),
    TerminalScheme("solarized-dark", "Solarized Dark",
        "002b36", "839496",
        "073642 dc322f 859900 b58900 268bd2 d33682 2aa198 eee8d5 002b36 cb4b16 586e75 657b83 839496 6c71c4 93a1a1 fdf6e3"),
    TerminalScheme("solarized-light", "Solarized Light",
        "fdf6e3", "657b83",
        "073642 dc322f 859900 b58900 268bd2 d33682 2aa198 eee8d5 002b36 cb4b16 586e75 657b83 839496 6c71c4 93a1a1 fdf6e3"),
)

/** Шрифты терминала; первый — по умолчанию. */
val TERMINAL_FONTS = listOf(
    TerminalFont("jetbrains", "JetBrains Mono Nerd Font", "fonts/JetBrainsMonoNerdFontMono-Regular.ttf"),
    TerminalFont("fira", "Fira Code Nerd Font", "fonts/FiraCodeNerdFontMono-Regular.ttf"),
    TerminalFont("hack", "Hack Nerd Font", "fonts/HackNerdFontMono-Regular.ttf"),
    TerminalFont("system", "Системный моноширинный", null),
)

@Composable
fun DosShellTheme(mode: String, content: @Composable () -> Unit) {
    // "light" gives the light scheme, "system" follows the device setting, and any other string,
    // including an unknown one, falls through to dark.
    val dark = when (mode) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    // Only the Compose UI colors change here; the terminal view gets its colors separately through
    // TerminalStyle.applyColors.
    MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
}
