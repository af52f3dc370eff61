/*
 * Holds shared composable lambdas for the home screen as fields of one object, so callers reuse
 * the same instances for labels, icons and list items instead of creating new lambdas. Each field
 * is a var, so code in the module can swap a slot. The two LazyItemScope fields fit lazy list item
 * content, and the RowScope field fits row-scoped slots such as button content.
 */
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

internal object ComposableSingletonsHomeScreenKt {
  var hostLabel: @Composable () -> Unit = @Composable {
    Text("Хост")
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  var addIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = null
    )
  }

  var keychainIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Key,
      contentDescription = "Связка ключей"
    )
  }

  var settingsIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Настройки"
    )
  }

  /**
   * Ignores its LazyItemScope argument and shows UpdateBanner as a single list item.
   */
  var updateBanner: @Composable (LazyItemScope) -> Unit = @Composable {
    UpdateBanner()
  }

  var searchLabel: @Composable () -> Unit = @Composable {
    Text("Поиск")
  }

  var searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null
    )
  }

  /**
   * The onSurfaceVariant colour and 16 dp padding set this empty-result message apart from
   * ordinary rows.
   */
  var nothingFound: @Composable (LazyItemScope) -> Unit = @Composable {
    Text(
      text = "Ничего не найдено",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  var addHostLabel: @Composable (RowScope) -> Unit = @Composable {
    Text("Добавить хост")
  }
}
