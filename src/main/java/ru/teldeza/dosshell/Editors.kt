/*
 * Compose screens for editing SSH host entries and shared credential records, plus a list screen
 * for those records. Each editor copies its initial value into a remembered draft and replaces the
 * draft with copy() on every field change. The draft is handed to onSave only from the save row,
 * and nothing is stored here. KeyFields is shared by both editors and reports private key, public
 * key and passphrase together through one callback, so the caller always replaces all three at
 * once. HostEditor checks the port and forward lines before enabling save, and hides its own
 * credential fields whenever a shared record is selected.
 */
package ru.teldeza.dosshell

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun KeyFields(
 privateKey: String, publicKey: String, passphrase: String,
 onKey: (priv: String, pub: String, passphrase: String) -> Unit,
) {
 val context = LocalContext.current
 // Starts in text-entry mode only when no private key is set; an existing key is shown just as
 // "set", never as its text.
 var editing by remember { mutableStateOf(privateKey.isBlank()) }
 val loadFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
  val text = uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.reader().readText() } }
  if (text != null) {
   // A loaded key replaces the private key, clears the public key and keeps the current
   // passphrase.
   onKey(text, "", passphrase)
   editing = false
  }
 }
 if (editing) {
  // Every keystroke in the key field also clears the public key.
  Field("Приватный ключ (OpenSSH/PEM)", privateKey, secret = true, singleLine = false) { onKey(it, "", passphrase) }
 } else {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
   Text("Приватный ключ задан", modifier = Modifier.weight(1f))
   // Replacing clears key, public key and passphrase together and returns to text entry.
   TextButton(onClick = { onKey("", "", ""); editing = true }) { Text("Заменить") }
  }
 }
 // Passphrase edits keep the current private and public key.
 Field("Пароль ключа", passphrase, secret = true) { onKey(privateKey, publicKey, it) }
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
  // pair.first goes to the private key and pair.second to the public key, per the callback order;
  // the passphrase is reset to empty.
  OutlinedButton(onClick = {
   val pair = Keys.generateEd25519("dosshell")
   onKey(pair.first, pair.second, "")
   editing = false
  }) { Text("Сгенерировать ed25519") }
  OutlinedButton(onClick = { loadFile.launch(arrayOf("*/*")) }) { Text("Вставить из файла") }
 }
 // The public key shows only when non-blank, which after the paths above means after generation or
 // when the caller passed one in.
 if (publicKey.isNotBlank()) {
  Text("Добавьте эту строку в ~/.ssh/authorized_keys на сервере:", style = MaterialTheme.typography.bodySmall)
  Text(publicKey, style = MaterialTheme.typography.bodySmall)
  // If the clipboard service is null, the copy silently does nothing.
  OutlinedButton(onClick = {
   val manager = context.getSystemService(ClipboardManager::class.java)
   manager?.setPrimaryClip(ClipData.newPlainText("public key", publicKey))
  }) { Text("Копировать") }
 }
}

@Composable
private fun SaveRow(canSave: Boolean, onSave: () -> Unit, onCancel: () -> Unit, onDelete: () -> Unit) {
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
  // canSave gates only Save; Cancel and Delete are always enabled.
  Button(onClick = onSave, enabled = canSave) { Text("Сохранить") }
  TextButton(onClick = onCancel) { Text("Отмена") }
  // The weighted spacer pushes Delete to the far end of the row.
  Spacer(Modifier.weight(1f))
  TextButton(onClick = onDelete) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
 }
}

@Composable
fun HostEditor(
 initial: Host, hosts: List<Host>, identities: List<Identity>,
 onSave: (Host) -> Unit, onDelete: (String) -> Unit, onCancel: () -> Unit,
) {
 var draft by remember { mutableStateOf(initial) }
 // The port is kept as raw text so partial or invalid input can be typed; it is converted only on
 // save.
 var port by remember { mutableStateOf(initial.port.toString()) }
 // "22" gives 22, while "0", "70000" or "" give null, which disables save.
 val portValue = port.toIntOrNull()?.takeIf { it in 1..65535 }
 // Each non-blank line must parse; empty text passes because blank lines are skipped.
 val forwardValid = draft.forwards.lineSequence().all { it.isBlank() || Forward.parse(it) != null }
 val selectedIdentity = identities.firstOrNull { it.id == draft.identityId }
 // The username may come from the host or from the selected record; an identityId matching no
 // record gives null, so the host username is then required.
 val hasUser = draft.username.isNotBlank() || (selectedIdentity?.username?.isNotBlank() == true)
 // portValue != null here is what makes portValue!! at save time non-null.
 val canSave = draft.hostname.isNotBlank() && hasUser && portValue != null && forwardValid
 // Groups come from all hosts, with blanks dropped and duplicates removed; only the first four
 // become quick-pick buttons.
 val groups = hosts.map { it.group }.filter { it.isNotBlank() }.distinct()
 Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
  // Whether the host is new is judged by the initial hostname, not the draft.
  TopBar(if (initial.hostname.isEmpty()) "Новый хост" else draft.title, onCancel)
  Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
   Section("Основное") {
    Field("Название", draft.label) { draft = draft.copy(label = it) }
    // The hostname is trimmed on every edit, as is the username below.
    Field("Адрес", draft.hostname) { draft = draft.copy(hostname = it.trim()) }
    Field("Порт", port, keyboardType = KeyboardType.Number) { port = it }
    Field("Группа", draft.group) { draft = draft.copy(group = it) }
    Field("Команда при входе", draft.startCommand) { draft = draft.copy(startCommand = it) }
    Text(
     "Выполняется после каждого подключения, например tmux new -A -s main",
     color = MaterialTheme.colorScheme.onSurfaceVariant,
     style = MaterialTheme.typography.bodySmall,
    )
    if (groups.isNotEmpty()) {
     Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      groups.take(4).forEach { group ->
       TextButton(onClick = { draft = draft.copy(group = group) }) { Text(group) }
      }
     }
    }
   }
   Section("Вход") {
    Field("Пользователь", draft.username) { draft = draft.copy(username = it.trim()) }
    Choice(
     "Учётные данные",
     draft.identityId,
     listOf("" to "Указать здесь") + identities.map { it.id to it.name.ifBlank { "Без названия" } },
    ) { draft = draft.copy(identityId = it) }
    // When a record is chosen, the host's password and key fields are hidden, but their values
    // stay in the draft and are saved with it.
    if (draft.identityId.isEmpty()) {
     Field("Пароль", draft.password, secret = true) { draft = draft.copy(password = it) }
     KeyFields(draft.privateKey, draft.publicKey, draft.passphrase) { priv, pub, passphrase ->
      draft = draft.copy(privateKey = priv, publicKey = pub, passphrase = passphrase)
     }
    }
   }
   Section("Подключение") {
    // Only the host itself is excluded from jump choices; hosts that jump through this one are
    // still offered.
    val jumpItems = listOf("" to "Напрямую") + hosts.filter { it.id != draft.id }.map { it.id to it.title }
    Choice("Jump host", draft.jumpHostId, jumpItems) { draft = draft.copy(jumpHostId = it) }
    Row(verticalAlignment = Alignment.CenterVertically) {
     Column(Modifier.weight(1f)) {
      Text("Mosh")
      Text(
       "Сессия переживает смену сети. На сервере нужен mosh-server и открытые UDP-порты 60000–61000. Проброс портов не работает, jump host используется только для запуска.",
       color = MaterialTheme.colorScheme.onSurfaceVariant,
       style = MaterialTheme.typography.bodySmall,
      )
     }
     Switch(checked = draft.mosh, onCheckedChange = { draft = draft.copy(mosh = it) })
    }
   }
   Section("Проброс портов") {
    Field("локальный:хост:порт", draft.forwards, singleLine = false) { draft = draft.copy(forwards = it) }
    if (!forwardValid) {
     Text("Формат: 8080:127.0.0.1:80, одна строка на проброс", style = MaterialTheme.typography.bodySmall)
    }
   }
   // The port is written into the draft only here; Delete passes the draft's id.
   SaveRow(canSave, { onSave(draft.copy(port = portValue!!)) }, onCancel) { onDelete(draft.id) }
  }
 }
}

@Composable
fun KeychainScreen(identities: List<Identity>, onBack: () -> Unit, onEdit: (Identity) -> Unit) {
 Scaffold(
  floatingActionButton = { FloatingActionButton(onClick = { onEdit(Identity()) }) { Text("+") } },
  containerColor = MaterialTheme.colorScheme.background,
 ) { padding ->
  Column(Modifier.padding(padding)) {
   TopBar("Связка ключей", onBack)
   if (identities.isEmpty()) {
    Text(
     "Здесь хранится логин, пароль или ключ, которым пользуются сразу несколько хостов.",
     modifier = Modifier.padding(16.dp),
     color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
   }
   LazyColumn {
    // Items are keyed by id, so ids must be unique in the list.
    items(identities, key = { it.id }) { identity ->
     Row(
      Modifier
       .fillMaxWidth()
       .clickable { onEdit(identity) }
       .padding(16.dp),
     ) {
      Column(Modifier.weight(1f)) {
       Text(identity.name.ifBlank { "Без названия" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
       Text(identity.username.ifBlank { "логин берётся с хоста" }, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
     }
    }
   }
  }
 }
}

@Composable
fun IdentityEditor(initial: Identity, onSave: (Identity) -> Unit, onDelete: (String) -> Unit, onCancel: () -> Unit) {
 var draft by remember { mutableStateOf(initial) }
 Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
  TopBar("Учётные данные", onCancel)
  Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
   Section("Запись") {
    Field("Название", draft.name) { draft = draft.copy(name = it) }
    Field("Пользователь", draft.username) { draft = draft.copy(username = it.trim()) }
    Field("Пароль", draft.password, secret = true) { draft = draft.copy(password = it) }
    KeyFields(draft.privateKey, draft.publicKey, draft.passphrase) { priv, pub, passphrase ->
     draft = draft.copy(privateKey = priv, publicKey = pub, passphrase = passphrase)
    }
   }
   // A non-blank name is the only requirement for saving a record.
   SaveRow(draft.name.isNotBlank(), { onSave(draft) }, onCancel) { onDelete(draft.id) }
  }
 }
}
