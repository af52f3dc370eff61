/*
 * Shared icon and label lambdas for editing a key bar: move up, move down, remove, and a
 * row-scoped reset label. Each icon has a Russian content description, so screen readers announce
 * the action.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsKeyBarKt {
  var upIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.KeyboardArrowUp,
      contentDescription = "Выше"
    )
  }

  var downIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.KeyboardArrowDown,
      contentDescription = "Ниже"
    )
  }

  var removeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Убрать"
    )
  }

  /**
   * КНОПКА «ВЕРНУТЬ КАК БЫЛО»
   */
  var resetLabel: @Composable (RowScope) -> Unit = @Composable {
    Text("Вернуть как было")
  }
}
