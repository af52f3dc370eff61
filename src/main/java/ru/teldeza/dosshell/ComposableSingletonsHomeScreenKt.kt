package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each field holds fixed content with no captured state. It is built once here and reused, so
 * callers get the same instance on every recomposition.
 */
internal object ComposableSingletonsHomeScreenKt {
  var `lambda$949666238`: @Composable () -> Unit = @Composable {
    Text("Хост")
  }

  var `lambda$-1835279233`: @Composable () -> Unit = @Composable {
    // A null description makes screen readers skip this icon, so any label must come from the
    // surrounding control.
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null
    )
  }

  var `lambda$-198550624`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Key,
      contentDescription = "Связка ключей"
    )
  }

  var `lambda$-351465527`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Настройки"
    )
  }

  /**
   * Takes the lazy item scope only to fit an item slot and never uses it.
   */
  var `lambda$-1202029813`: @Composable (LazyItemScope) -> Unit = @Composable {
    UpdateBanner()
  }

  var `lambda$1358993230`: @Composable () -> Unit = @Composable {
    Text("Поиск")
  }

  var `lambda$1461470223`: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null
    )
  }

  var `lambda$-1662114162`: @Composable (LazyItemScope) -> Unit = @Composable {
    // The colour comes from the current theme scheme, so it follows light and dark themes.
    Text(
      text = "Ничего не найдено",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  var `lambda$721167160`: @Composable (RowScope) -> Unit = @Composable {
    Text("Добавить хост")
  }
}
