package ru.teldeza.dosshell

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun UpdateBanner() {
    val release = Updater.available.value
    val state = Updater.state
    // Nothing to show when no release was found and no update work is underway.
    if (release == null && state == null) return
    // Installing is offered only when nothing is in progress or the last attempt failed
    val canInstall = state == null || state is UpdateState.Failed
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp)
    ) {
        if (release != null) {
            Text("Доступна версия ${release.name}", style = MaterialTheme.typography.titleSmall)
            val connected = Sessions.active.isNotEmpty()
            // Warn about losing sessions only when the install button below will actually appear.
            if (canInstall && connected) {
                Text(
                    "Обновление закроет открытые сессии",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        when (state) {
            is UpdateState.Downloading -> DownloadProgress(state)
            UpdateState.Verifying -> Text("Проверка обновления…", style = MaterialTheme.typography.bodySmall)
            UpdateState.Installing -> Text("Установка…", style = MaterialTheme.typography.bodySmall)
            is UpdateState.Failed -> Text(state.message, style = MaterialTheme.typography.bodySmall)
            UpdateState.Checking -> Text(
                "Проверяю последнюю версию…",
                style = MaterialTheme.typography.bodySmall
            )

            null -> Unit
        }
        if (release != null && canInstall) {
            // Read the context during composition, because the click handler cannot call
            // composables.
            val context = LocalContext.current
            // Closes every active session before installing, iterating over a copy of the list.
            Button(onClick = {
                Sessions.active.toList().forEach { Sessions.close(it) }
                Updater.install(context)
            }) {
                Text("Установить")
            }
        }
    }
}

@Composable
private fun DownloadProgress(downloading: UpdateState.Downloading) {
    val context = LocalContext.current
    val total = downloading.total
    val received = downloading.received
    val receivedBytes = Formatter.formatShortFileSize(context, received)
    // Without a known total the bar is indeterminate, and zero bytes so far means still
    // connecting.
    val text = if (total == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        if (received == 0L) "Подключение…" else "Скачано $receivedBytes"
    } else {
        // Clamped so overshoot never exceeds a full bar. For example, 30 of 120 bytes gives 0.25,
        // shown as 25%.
        val progress = (received.toDouble() / total).toFloat().coerceIn(0f, 1f)
        val percent = (progress * 100).toInt()
        val totalBytes = Formatter.formatShortFileSize(context, total)
        // Never negative, even when more bytes arrive than the total announced.
        val remaining = Formatter.formatShortFileSize(context, (total - received).coerceAtLeast(0))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        )
        "$percent% · $receivedBytes из $totalBytes · осталось $remaining"
    }
    Text(text, style = MaterialTheme.typography.bodySmall)
}
