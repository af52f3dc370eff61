package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared, so every use gets the same instance.
 */
object ComposableSingletonsSnippets {
  /**
   * The RowScope receiver fits row-based content slots such as buttons.
   */
  internal val `lambda$162665126`: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Закрыть")
  }

  internal val `lambda$-698621441`: @Composable() (() -> Unit) = @Composable { 
    Text("Сниппеты")
  }

  internal val `lambda$-1958470852`: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Удалить")
  }

  internal val `lambda$562223758`: @Composable() (() -> Unit) = @Composable { 
    Text("Название")
  }

  internal val `lambda$-1530390153`: @Composable() (() -> Unit) = @Composable { 
    Text("Команда")
  }

  internal val `lambda$-1722879605`: @Composable() (RowScope.() -> Unit) = @Composable { 
    Text("Добавить")
  }
}
