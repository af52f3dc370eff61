/*
 * Shared Compose building blocks for the screens: a title row with a back action, a titled column
 * group, a full-width text field that can mask its input, and a label-plus-dropdown picker. The
 * text field and picker do not keep the value themselves. They report each change through a
 * callback, and the caller must pass the new value back in before the UI shows it. Choice keeps
 * one piece of local state, whether its menu is open.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Title row with the back arrow. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    // Padding comes after fillMaxWidth, so it insets the button and title inside the full width
    // rather than shrinking the row.
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button only calls onBack; the caller decides what going back means.
        IconButton(onClick = onBack, content = ComposableSingletonsCommonKt.backIcon)
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/** A titled group of fields. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title and every child from content sit in the same Column, so the 8dp gap also separates
    // the title from the first field.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/** A labelled text field; secret hides what is typed. */
@Composable
fun Field(
    label: String,
    value: String,
    secret: Boolean = false,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // The shown text is always value, so an onChange that does not update the caller's state
    // leaves the field unchanged. When secret is true the characters are masked and the keyboard
    // type is forced to Password, so any keyboardType passed in is ignored.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Picks one of [items] (id to label); the current one is [selected]. */
@Composable
fun Choice(label: String, selected: String, items: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // Remembered without a key, so the open flag survives recomposition but starts closed again
    // whenever Choice re-enters composition.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Box {
            TextButton(onClick = { open = true }) {
                // Shows the label paired with the selected id, or the raw id when no pair matches;
                // e.g. selected "x" with items [("a", "A")] shows "x".
                Text(items.firstOrNull { it.first == selected }?.second ?: selected)
            }
            // Dismissing by tapping outside only closes the menu, without calling onSelect.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                for ((id, text) in items) {
                    // The menu is closed before onSelect runs, so picking an item always leaves it
                    // closed even if onSelect changes selected.
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(id) })
                }
            }
        }
    }
}
