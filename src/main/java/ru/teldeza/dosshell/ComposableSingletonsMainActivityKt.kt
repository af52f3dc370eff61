/*
 * Holds one row-scoped decline label as a shared composable, reusable wherever a RowScope content
 * slot is expected.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
  /**
   * КНОПКА «ОТКЛОНИТЬ»
   */
  var declineLabel: @Composable (RowScope) -> Unit = @Composable {
    Text("Отклонить")
  }
}
