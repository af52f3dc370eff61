/*
 * Holds fixed composable lambdas that render Russian text labels for a snippets UI. Each is
 * created once as an object property, so callers reuse the same instance rather than building a
 * new lambda on each recomposition.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSnippets {
  /**
   * The RowScope receiver matches a Material3 button's content slot. The receiverless labels below
   * fit slots typed () -> Unit, such as a text field label.
   */
  internal val closeLabel: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Закрыть")
  }

  internal val title: @Composable() (() -> Unit) = @Composable { 
    Text("Сниппеты")
  }

  internal val deleteLabel: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Удалить")
  }

  internal val nameLabel: @Composable() (() -> Unit) = @Composable { 
    Text("Название")
  }

  internal val commandLabel: @Composable() (() -> Unit) = @Composable { 
    Text("Команда")
  }

  internal val addLabel: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Добавить")
  }
}
