/*
 * Builds the Compose settings screen for the terminal app as one scrolling column of titled
 * sections. The settings snapshot is read from the vault at the top. Each control shows a value
 * from that snapshot and writes changes back through vault.updateSettings by copying the settings
 * with one field changed. Two controls also push the change out at once: the scheme swatches
 * re-apply colours, and the cursor choice updates live sessions. The private SchemeSwatch and
 * Toggle helpers draw a scheme preview tile and a labelled switch row.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "RRGGBB" → непрозрачный [Color]. */
private fun color(hex: String): Color = Color(hex.toLong(16) or 0xFF000000)

/**
 * Настройки терминала: превью (отображают применённые шрифт и цвета),
 * размер/шрифт/курсор/буфер, панель клавиш, поведение
 * (автопереподключение), блокировка приложения.
 */
@Composable
fun SettingsScreen(vault: Vault, lock: AppLock, onKeyBar: () -> Unit, onBack: () -> Unit) {
    // Snapshot of the current settings. Every label, slider position and selected choice below
    // shows this value.
    val settings = vault.settings
    val context = LocalContext.current
    // Typeface and scheme come from the same snapshot, so the preview block shows the font, size
    // and colours as they are now set.
    val typeface = TerminalStyle.typeface(context, settings)
    val scheme = TerminalStyle.scheme(settings)

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar("Настройки", onBack)
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Section("Терминал") {
                // Превью применённого стиля.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(color(scheme.background))
                        .padding(12.dp),
                ) {
                    // Preview lines use palette indices 2 and 4 and the foreground colour, so
                    // scheme.colors must have at least five entries.
                    Text(
                        "demo@box.example:~$ ls -la",
                        color = color(scheme.colors[2]),
                        maxLines = 1,
                        style = TextStyle(fontSize = settings.fontSizeSp.sp, fontFamily = FontFamily(typeface)),
                    )
                    Text(
                        "drwxr-xr-x  Projects",
                        color = color(scheme.colors[4]),
                        maxLines = 1,
                        style = TextStyle(fontSize = settings.fontSizeSp.sp, fontFamily = FontFamily(typeface)),
                    )
                    Text(
                        "-rw-r--r--  notes.md \uF48A",
                        color = color(scheme.foreground),
                        maxLines = 1,
                        style = TextStyle(fontSize = settings.fontSizeSp.sp, fontFamily = FontFamily(typeface)),
                    )
                }

                Text("Размер шрифта: ${settings.fontSizeSp}")
                // With steps = 15 the slider has 15 stops between its two ends, 17 positions in
                // all, one per whole sp from 8 to 24. This makes toInt() exact: a drag to the
                // seventh position gives 14f, which becomes 14.
                Slider(
                    value = settings.fontSizeSp.toFloat(),
                    onValueChange = {
                        vault.updateSettings { s -> s.copy(fontSizeSp = it.toInt()) }
                    },
                    valueRange = 8f..24f,
                    steps = 15,
                )

                // Choice takes the current id, a list of id-to-label pairs and a callback that
                // receives the picked id. Font ids and names come straight from TERMINAL_FONTS.
                Choice(
                    "Шрифт", settings.fontId,
                    TERMINAL_FONTS.map { it.id to it.name },
                ) { id -> vault.updateSettings { it.copy(fontId = id) } }

                Text("Цветовая схема: ${scheme.name}")
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One swatch per known scheme. A swatch is highlighted when its id equals the
                    // id of the scheme resolved from the current settings.
                    for (s in TERMINAL_SCHEMES) {
                        // applyColors re-reads vault.settings after the update instead of using
                        // the captured snapshot, because the snapshot still holds the previous
                        // schemeId.
                        SchemeSwatch(
                            scheme = s,
                            selected = s.id == scheme.id,
                            onClick = {
                                vault.updateSettings { it.copy(schemeId = s.id) }
                                TerminalStyle.applyColors(vault.settings)
                            },
                        )
                    }
                }

                // The cursor style is stored as an Int, but Choice works with string ids, so the
                // value makes a round trip through toString and toInt over the ids "0", "1" and
                // "2".
                Choice(
                    "Курсор", settings.cursorStyle.toString(),
                    listOf("0" to "Блок", "1" to "Подчёркивание", "2" to "Черта"),
                ) { id ->
                    vault.updateSettings { it.copy(cursorStyle = id.toInt()) }
                    // Форму меняем на живых сессиях сразу, не дожидаясь пересоздания.
                    for (s in Sessions.active) s.terminal?.emulator?.setCursorStyle()
                }

                // Scrollback line counts use the same string-id round trip as the cursor choice,
                // for example "5000" becomes 5000.
                Choice(
                    "История прокрутки", settings.scrollback.toString(),
                    listOf("1000" to "1 000 строк", "5000" to "5 000 строк", "20000" to "20 000 строк"),
                ) { id -> vault.updateSettings { it.copy(scrollback = id.toInt()) } }

                // clickable comes before padding in the chain, so the vertical padding is part of
                // the tap area.
                Text(
                    "Панель клавиш: настроить",
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onKeyBar).padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                )

                // A null hint means the row shows only its title.
                Toggle(
                    "Не гасить экран в терминале",
                    null,
                    settings.keepScreenOn,
                ) { vault.updateSettings { s -> s.copy(keepScreenOn = it) } }
            }

            Section("Подключение") {
                Toggle(
                    "Автопереподключение",
                    "После обрыва сессия начнётся заново, вывод на экране не сохраняется. " +
                        "Чтобы продолжить работу, используйте Mosh или tmux.",
                    settings.autoReconnect,
                ) { vault.updateSettings { s -> s.copy(autoReconnect = it) } }
            }

            // The switch is greyed out when the lock is not available. Toggling passes the new
            // Boolean straight to lock.toggle.
            Section("Безопасность") {
                Toggle(
                    "Блокировка приложения",
                    "Отпечаток или код экрана при входе",
                    checked = lock.enabled,
                    enabled = lock.available,
                    onChange = lock::toggle,
                )
            }

            Section("Оформление") {
                // The theme id string ("dark", "light" or "system") is stored as is, with no
                // conversion.
                Choice(
                    "Тема приложения", settings.appTheme,
                    listOf("dark" to "Тёмная", "light" to "Светлая", "system" to "Как в системе"),
                ) { id -> vault.updateSettings { it.copy(appTheme = id) } }
            }

            Section("О приложении") {
                // remember keeps the package lookup from running again on every recomposition.
                val version = remember {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }
                Text("DosShell $version")
                Text(
                    "SSH / Mosh клиент для Android. Терминал — форк Termux, " +
                        "SSH — JSch, шрифт Cascadia Code с иконками, цвета — iTerm2-Color-Schemes.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Плашка цветовой схемы: фон + 4 цвета ANSI (красный/зелёный/жёлтый/синий).
 */
@Composable
private fun SchemeSwatch(scheme: TerminalScheme, selected: Boolean, onClick: () -> Unit) {
    // Fixed 92 dp tiles sit in the horizontally scrolling row. The border uses the same rounded
    // shape as the clip, and is thicker and in the primary colour when the tile is selected.
    Column(
        Modifier
            .width(92.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick),
    ) {
        Row(
            Modifier.fillMaxWidth().background(color(scheme.background)).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Palette indices 1 to 4 are drawn as small squares, so scheme.colors needs at least
            // five entries.
            for (i in listOf(1, 2, 3, 4)) {
                Box(
                    Modifier.size(12.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(color(scheme.colors[i])),
                )
            }
        }
        // Long scheme names are cut to one line so every tile keeps the same height.
        Text(scheme.name, Modifier.padding(6.dp), maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a row with a title and an optional hint on the left and a Switch on the right. The switch
 * reports the new checked value through onChange, and enabled = false makes it inactive.
 */
@Composable
private fun Toggle(
    title: String,
    hint: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // weight(1f) lets the text column take up all the free width, which pushes the Switch to the
    // end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            if (hint != null) {
                Text(
                    hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}
