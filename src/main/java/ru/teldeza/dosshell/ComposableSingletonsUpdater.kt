/*
 * Holds one reusable update button label, built once. Its RowScope receiver matches a Material3
 * button content slot.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsUpdater {
  internal val updateLabel: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Обновить")
  }
}
