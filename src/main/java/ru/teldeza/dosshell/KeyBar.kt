/*
 * Defines the catalogue of keys the extra key bar can show, the default bar layout, the CTRL
 * mapping for single typed characters, and a settings screen that edits the bar. The bar is stored
 * in vault settings as an ordered list of ids. The screen reads that list, resolves each id
 * against BAR_KEYS, and writes every change back through vault.updateSettings as a whole new list.
 * Ids are the only link between the stored list and the catalogue, so renaming one leaves stored
 * entries that no longer resolve.
 */
package ru.teldeza.dosshell

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Ids are matched with firstOrNull, so a duplicate id would hide the later entry. The function
 * keys rely on KEYCODE_F1 through KEYCODE_F12 being consecutive: F5 becomes KEYCODE_F1 + 4. Each
 * symbol character gets the id "sym" followed by that character, so '|' becomes "sym|" and sends
 * "|".
 */
val BAR_KEYS = buildList {
    add(BarKey("esc", "ESC", BarAction.Input("\u001B")))
    add(BarKey("tab", "TAB", BarAction.Input("\t")))
    add(BarKey("ctrl", "CTRL", BarAction.Ctrl))
    add(BarKey("alt", "ALT", BarAction.Alt))
    add(BarKey("left", "\u2190", BarAction.Code(KeyEvent.KEYCODE_DPAD_LEFT), true))
    add(BarKey("down", "\u2193", BarAction.Code(KeyEvent.KEYCODE_DPAD_DOWN), true))
    add(BarKey("up", "\u2191", BarAction.Code(KeyEvent.KEYCODE_DPAD_UP), true))
    add(BarKey("right", "\u2192", BarAction.Code(KeyEvent.KEYCODE_DPAD_RIGHT), true))
    add(BarKey("home", "HOME", BarAction.Code(KeyEvent.KEYCODE_MOVE_HOME)))
    add(BarKey("end", "END", BarAction.Code(KeyEvent.KEYCODE_MOVE_END)))
    add(BarKey("pgup", "PGUP", BarAction.Code(KeyEvent.KEYCODE_PAGE_UP), true))
    add(BarKey("pgdn", "PGDN", BarAction.Code(KeyEvent.KEYCODE_PAGE_DOWN), true))
    add(BarKey("ins", "INS", BarAction.Code(KeyEvent.KEYCODE_INSERT)))
    add(BarKey("del", "DEL", BarAction.Code(KeyEvent.KEYCODE_FORWARD_DEL), true))
    (1..12).forEach { add(BarKey("f$it", "F$it", BarAction.Code(KeyEvent.KEYCODE_F1 + it - 1))) }
    "-/|~:_=\\*$&;'\"`<>[]{}()^#%!@?+".forEach { add(BarKey("sym$it", "$it", BarAction.Input("$it"))) }
}

/**
 * Every entry must name an id that BAR_KEYS produces, because ids that find no key are skipped
 * when the bar is drawn. The reset button writes this list unchanged.
 */
val DEFAULT_KEY_BAR = listOf(
    "esc", "tab", "ctrl", "alt", "left", "down", "up", "right",
    "sym-", "sym/", "sym|", "sym~", "sym:",
    "home", "end", "pgup", "pgdn", "del",
    "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12",
)

/** Применяет CTRL к одиночному символу: символы от '?' до '~' превращаются в управляющие коды,
 *  остальное возвращается без изменений. */
fun controlled(text: String): String = when (text.singleOrNull()) {
    '-', '/' -> "\u001F"  // ^_
    in '?'..'~' -> ((text.single().code and 0x1F).toChar().toString())
    else -> text
}

/**
 * Each control builds a complete new id list from the order read at composition and passes it to
 * update; nothing edits the stored list in place.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KeyBarScreen(vault: Vault, onBack: () -> Unit) {
    val order = vault.settings.keyBar
    val update: (List<String>) -> Unit = { next -> vault.updateSettings { it.copy(keyBar = next) } }
    // Moves one entry by removing it at from and reinserting it at to. For example, move(1, 0) on
    // [a, b, c] removes b and inserts it at 0, giving [b, a, c]. Callers pass only adjacent
    // indices, and the buttons' enabled flags keep those indices within bounds.
    fun move(from: Int, to: Int) {
        val list = order.toMutableList()
        list.add(to, list.removeAt(from))
        update(list)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar("Панель клавиш", onBack)
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Section("На панели") {
                // An id with no matching catalogue key draws no row but keeps its index, so the
                // arrows on its neighbours still count it when moving.
                order.forEachIndexed { i, id ->
                    val key = BAR_KEYS.firstOrNull { it.id == id } ?: return@forEachIndexed
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(key.label, Modifier.weight(1f))
                        // Disabled on the first row so that move never receives -1, just as the
                        // down button stops at lastIndex.
                        IconButton({ move(i, i - 1) }, enabled = i > 0) {
                            Icon(Icons.Default.KeyboardArrowUp, "Выше")
                        }
                        IconButton({ move(i, i + 1) }, enabled = i < order.lastIndex) {
                            Icon(Icons.Default.KeyboardArrowDown, "Ниже")
                        }
                        // List minus removes only the first occurrence of id.
                        IconButton({ update(order - id) }) {
                            Icon(Icons.Default.Close, "Убрать")
                        }
                    }
                }
            }
            // Offers only keys whose ids are absent from the bar, so adding one cannot create a
            // duplicate. The section disappears once every key is placed.
            val hidden = BAR_KEYS.filter { it.id !in order }
            if (hidden.isNotEmpty()) {
                Section("Добавить") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chosen key is appended to the end of the bar.
                        hidden.forEach { key ->
                            AssistChip(
                                onClick = { update(order + key.id) },
                                label = { Text(key.label) },
                            )
                        }
                    }
                }
            }
            // Replaces the whole order with DEFAULT_KEY_BAR, dropping any custom ordering,
            // additions or removals.
            TextButton({ update(DEFAULT_KEY_BAR) }) {
                Text("Сбросить")
            }
        }
    }
}
