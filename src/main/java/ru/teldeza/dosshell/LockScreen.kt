/*
 * Draws a full-screen centered title and a button that asks AppLock to run its confirmation again.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Экран блокировки с кнопкой разблокировки. */
@Composable
fun LockScreen(lock: AppLock) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is a fixed literal, while the button label comes from resources.
            Text("DosShell \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d")
            // remember keyed on lock keeps one function reference across recompositions until lock
            // changes; taps while a prompt is open are ignored by unlock.
            Button(onClick = remember(lock) { lock::unlock }) {
                Text(stringResource(R.string.lock_unlock))
            }
        }
    }
}
