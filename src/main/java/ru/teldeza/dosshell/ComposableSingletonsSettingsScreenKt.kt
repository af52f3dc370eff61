/*
 * Holds the version text as a ColumnScope composable. The string is a literal, so it has to be
 * edited by hand for each new build.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreenKt {
  /**
   * ВЕРСИЯ
   */
  var versionText: @Composable (ColumnScope) -> Unit = @Composable {
    Text("DosShell 2026.12.8.5 (2026120805)")
  }
}
