/*
 * Hosts the whole Compose UI in one activity. onCreate registers the BouncyCastle provider, builds
 * the Vault, starts Sessions with it and applies terminal colors before any UI exists. App keeps
 * the current Screen in Compose state and swaps whole screens by reassigning it. Host and identity
 * edits go through vault.update, after which App re-reads the lists. The lock overlay and the
 * host-key dialog are drawn over whichever screen is current, and the lifecycle callbacks tell
 * AppLock when the app enters or leaves the foreground and trigger the updater.
 */
package ru.teldeza.dosshell

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : FragmentActivity() {
    private lateinit var vault: Vault
    private lateinit var lock: AppLock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replace the platform "BC" provider with the bundled BouncyCastle at top priority.
        Security.removeProvider("BC")
        // Runs before Vault and Sessions are created, so any JCA lookup they make during
        // construction already finds this provider first.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        vault = Vault(this)
        Sessions.init(this, vault)
        TerminalStyle.applyColors(vault.settings)
        lock = AppLock(this, vault)

        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions have no
            // such prompt to request.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            DosShellTheme(vault.settings.appTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Box(Modifier.systemBarsPadding().imePadding()) {
                        App(vault, lock)
                        // Drawn after App in the same Box, so the lock screen covers it while App
                        // stays composed underneath and keeps its remembered state.
                        if (lock.locked) LockScreen(lock)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lock.onForeground()
        Updater.check()
    }

    override fun onStop() {
        // Notifies the lock first, then hands off any pending update install while the app is
        // leaving the foreground.
        lock.onBackground()
        Updater.installInBackground(this)
        super.onStop()
    }
}

@Composable
private fun App(vault: Vault, lock: AppLock) {
    // Plain remember keeps navigation across recomposition, but it restarts at Hosts whenever the
    // activity is recreated.
    var screen by remember { mutableStateOf<Screen>(Screen.Hosts) }
    // A snapshot of the vault list, not a live view. Every handler that calls vault.update
    // reassigns it; otherwise HomeScreen would keep rendering the old hosts.
    var hosts by remember { mutableStateOf(vault.data.hosts) }
    var identities by remember { mutableStateOf(vault.data.identities) }

    val goHosts: () -> Unit = { screen = Screen.Hosts }

    // Binding the branch to current gives a smart-cast Screen subtype, and the lambdas below
    // capture that value rather than the mutable screen variable.
    when (val current = screen) {
        is Screen.Hosts -> HomeScreen(
            hosts = hosts,
            onOpen = { screen = Screen.Terminal(Sessions.open(it)) },
            onResume = { screen = Screen.Terminal(it) },
            onEdit = { screen = Screen.Edit(it) },
            onKeychain = { screen = Screen.Keychain },
            onSettings = { screen = Screen.Settings },
        )
        is Screen.Terminal -> {
            BackHandler(onBack = goHosts)
            // Closing switches to the last entry left in Sessions.active. With sessions A and B
            // open, closing B shows A; with none left, it returns to Hosts.
            TerminalScreen(
                session = current.session,
                vault = vault,
                onSwitch = { screen = Screen.Terminal(it) },
                onFiles = { screen = Screen.Files(current.session) },
                onClose = {
                    Sessions.close(current.session)
                    screen = Sessions.active.lastOrNull()?.let { Screen.Terminal(it) } ?: Screen.Hosts
                },
            )
        }
        is Screen.Edit -> {
            BackHandler(onBack = goHosts)
            // Saving is an upsert by id: the old entry is removed and the new one appended, so
            // editing host 3 in [1, 3, 5] yields [1, 5, 3].
            HostEditor(
                initial = current.host,
                hosts = hosts,
                identities = identities,
                onSave = { h ->
                    vault.update { it.copy(hosts = it.hosts.filterNot { x -> x.id == h.id } + h) }
                    hosts = vault.data.hosts
                    goHosts()
                },
                onDelete = { id ->
                    vault.update { it.copy(hosts = it.hosts.filterNot { x -> x.id == id }) }
                    hosts = vault.data.hosts
                    goHosts()
                },
                onCancel = goHosts,
            )
        }
        is Screen.Keychain -> {
            BackHandler(onBack = goHosts)
            KeychainScreen(
                identities = identities,
                onBack = goHosts,
                onEdit = { screen = Screen.EditIdentity(it) },
            )
        }
        is Screen.EditIdentity -> {
            BackHandler(onBack = { screen = Screen.Keychain })
            // Uses the same upsert-by-id as hosts, but every exit path returns to Keychain rather
            // than Hosts.
            IdentityEditor(
                initial = current.identity,
                onSave = { identity ->
                    vault.update { it.copy(identities = it.identities.filterNot { x -> x.id == identity.id } + identity) }
                    identities = vault.data.identities
                    screen = Screen.Keychain
                },
                onDelete = { id ->
                    vault.update { it.copy(identities = it.identities.filterNot { x -> x.id == id }) }
                    identities = vault.data.identities
                    screen = Screen.Keychain
                },
                onCancel = { screen = Screen.Keychain },
            )
        }
        is Screen.Files -> {
            // Back from the file browser reopens the terminal of the same session instead of the
            // host list.
            BackHandler(onBack = { screen = Screen.Terminal(current.session) })
            FileBrowser(
                session = current.session,
                onBack = { screen = Screen.Terminal(current.session) },
            )
        }
        is Screen.Settings -> {
            BackHandler(onBack = goHosts)
            SettingsScreen(
                vault = vault,
                lock = lock,
                onKeyBar = { screen = Screen.KeyBar },
                onBack = goHosts,
            )
        }
        is Screen.KeyBar -> {
            BackHandler(onBack = { screen = Screen.Settings })
            KeyBarScreen(
                vault = vault,
                onBack = { screen = Screen.Settings },
            )
        }
    }

    // A pending host key question is rendered over whatever screen is current.
    Sessions.pendingHostKey.value?.let { pending ->
        HostKeyDialog(pending)
    }

}

@Composable
private fun HostKeyDialog(pending: PendingHostKey) {
    val question = pending.question

    // Completes the waiting side of the prompt and clears the pending slot, which removes the
    // dialog on the next recomposition.
    fun answer(accept: Boolean) {
        pending.answer.complete(accept)
        Sessions.pendingHostKey.value = null
    }

    // Dismissing by tapping outside or pressing back counts as rejection, the same as the cancel
    // button.
    AlertDialog(
        onDismissRequest = { answer(false) },
        title = {
            Text(if (question.previous == null) "Новый сервер" else "Ключ сервера ИЗМЕНИЛСЯ")
        },
        text = {
            Text(buildString {
                // A non-null previous means the server presented a different key than before; the
                // old value is shown above the new address and fingerprint.
                if (question.previous != null) {
                    append("Это может быть атака или переустановка сервера.\n\n")
                    append("Было:\n${question.previous}\n\n")
                }
                append("${question.address}\n${question.fingerprint}")
            })
        },
        confirmButton = {
            TextButton(onClick = { answer(true) }) {
                Text(if (question.previous == null) "Доверять" else "Заменить ключ")
            }
        },
        dismissButton = { TextButton(onClick = { answer(false) }) { Text("Отмена") } },
    )
}
