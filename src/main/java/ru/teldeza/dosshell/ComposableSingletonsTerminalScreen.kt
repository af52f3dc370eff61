/*
 * Holds four icon composables for terminal session actions: files, snippets, reconnect and close.
 * Each is built once and reused by callers.
 */
package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsTerminalScreen {
  /**
   * The second argument to Icon is its content description, which accessibility services read
   * because the icon shows no text. With no receiver, these lambdas fit slots typed () -> Unit,
   * such as an IconButton's content.
   */
  internal val filesIcon: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Folder, "Файлы")
  }

  internal val snippetsIcon: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Code, "Сниппеты")
  }

  internal val reconnectIcon: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Refresh, "Переподключиться")
  }

  internal val closeSessionIcon: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Close, "Закрыть сессию")
  }
}
