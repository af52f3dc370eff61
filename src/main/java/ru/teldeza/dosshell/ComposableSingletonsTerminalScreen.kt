package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon lambdas are built once and shared across uses.
 */
object ComposableSingletonsTerminalScreen {
  internal val `lambda$276405781`: @Composable() (() -> Unit) = @Composable { 
    // The second argument is the content description that accessibility services announce, since
    // these icons show no text.
    Icon(Icons.Default.Folder, "Файлы")
  }

  internal val `lambda$-880444738`: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Code, "Сниппеты")
  }

  internal val `lambda$1428540606`: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Refresh, "Переподключиться")
  }

  internal val `lambda$-52224304`: @Composable() (() -> Unit) = @Composable { 
    Icon(Icons.Default.Close, "Закрыть сессию")
  }
}
