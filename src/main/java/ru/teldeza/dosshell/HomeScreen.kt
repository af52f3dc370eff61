/*
 * Draws the start screen: a header with keychain and settings buttons, an update banner, the open
 * sessions and the saved hosts, grouped and filtered by a search query. The query is local state.
 * Each recomposition filters hosts again and rebuilds the sorted groups, so a changed hosts list
 * shows at once. Every action goes out through a callback, and creating a host passes a fresh
 * Host() to onEdit. Host and session rows are drawn by item helpers that receive the row index and
 * the list.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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

/** Host list with search and groups, active sessions to resume and the update banner. */
@Composable
fun HomeScreen(
    hosts: List<Host>,
    onOpen: (Host) -> Unit,
    onResume: (ActiveSession) -> Unit,
    onEdit: (Host) -> Unit,
    onKeychain: () -> Unit,
    onSettings: () -> Unit,
) {
    val texts = ComposableSingletonsHomeScreenKt
    // The query is remembered only while HomeScreen stays in composition.
    var query by remember { mutableStateOf("") }
    // A host matches when its title, hostname, username or group contains the trimmed query,
    // ignoring case; a blank query matches every host, because every string contains the empty
    // string.
    val found = hosts.filter { host ->
        listOf(host.title, host.hostname, host.username, host.group).any { it.contains(query.trim(), ignoreCase = true) }
    }
    // Groups use the trimmed group name, so " work" and "work" merge, and the keys are sorted in
    // natural string order; e.g. "work" and "home" list home first.
    val groups = found.groupBy { it.group.trim() }.toSortedMap()
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(text = texts.hostLabel, icon = texts.addIcon, onClick = { onEdit(Host()) })
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("DosShell", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = onKeychain, content = texts.keychainIcon)
                IconButton(onClick = onSettings, content = texts.settingsIcon)
            }
            LazyColumn {
                item(content = texts.updateBanner)
                // Sessions.active is copied to a list on each composition, so the rows reflect its
                // contents at that moment.
                val sessions = Sessions.active.toList()
                if (sessions.isNotEmpty()) {
                    item { Header("Активные сессии") }
                    // Session rows are keyed by identity hash, since sessions are told apart by
                    // object identity here.
                    items(sessions.size, SessionKeyFunction({ System.identityHashCode(it) }, sessions), SessionContentTypeFunction(SessionNullFunction, sessions)) {
                        SessionItemContent(it, sessions, onResume)
                    }
                }
                // With no saved hosts, a single add button replaces the search field; otherwise
                // the field is shown, and a nothing-found item appears when the query matches no
                // host.
                if (hosts.isEmpty()) {
                    item {
                        Button(onClick = { onEdit(Host()) }, Modifier.padding(16.dp), content = texts.addHostLabel)
                    }
                } else {
                    item {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            label = texts.searchLabel,
                            leadingIcon = texts.searchIcon,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        )
                    }
                    if (found.isEmpty()) item(content = texts.nothingFound)
                }
                for ((group, members) in groups) {
                    // Only named groups get a header, so hosts with a blank group appear without
                    // one.
                    if (group.isNotEmpty()) item { Header(group) }
                    // Host rows are keyed by Host::id.
                    items(members.size, HostKeyFunction(Host::id, members), HostContentTypeFunction(HostNullFunction, members)) {
                        HostItemContent(it, members, onOpen, onEdit)
                    }
                }
            }
        }
    }
}

@Composable
private fun Header(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A host row: a tap connects, the edit button opens HostEditor. */
@Composable
fun HostCard(host: Host, onConnect: () -> Unit, onEdit: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, connects on a tap.
    Row(Modifier.fillMaxWidth().clickable(onClick = onConnect).padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(host.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank username shows as an ellipsis, and " · mosh" is appended for mosh hosts;
            // e.g. user "root", hostname "srv" and port 22 gives root@srv:22.
            Text(
                "${host.username.ifBlank { "…" }}@${host.hostname}:${host.port}" + if (host.mosh) " · mosh" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onEdit) { Text("Изменить") }
    }
}

/** An open session to resume. */
@Composable
fun SessionCard(session: ActiveSession, onResume: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onResume).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(session.host.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            when (session.state) {
                ConnectionState.Connecting -> "подключение…"
                ConnectionState.Connected -> "на связи"
                ConnectionState.Reconnecting -> "переподключение…"
                ConnectionState.Disconnected -> "отключено"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
