package ru.teldeza.dosshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The saved snippets: a tap picks one's command; new ones are added by name and command. */
@Composable
fun SnippetDialog(vault: Vault, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val texts = ComposableSingletonsSnippets
    var name by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = texts.title,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (snippet in vault.data.snippets) {
                    Row(Modifier.fillMaxWidth().clickable { onPick(snippet.command) }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                            Text(snippet.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(snippet.command, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        TextButton(
                            onClick = { vault.update { it.copy(snippets = it.snippets.filterNot { s -> s.id == snippet.id }) } },
                            content = texts.deleteLabel,
                        )
                    }
                }
                OutlinedTextField(name, { name = it }, label = texts.nameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(command, { command = it }, label = texts.commandLabel, modifier = Modifier.fillMaxWidth())
                TextButton(
                    onClick = {
                        vault.update { it.copy(snippets = it.snippets + Snippet(name = name.trim(), command = command)) }
                        name = ""
                        command = ""
                    },
                    enabled = name.isNotBlank() && command.isNotEmpty(),
                    content = texts.addLabel,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = texts.closeLabel) },
    )
}
