/*
 * Keeps seven button-row text labels and one add icon as object fields, so each composable lambda
 * is allocated once and reused on every recomposition.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambda singletons for Editors.kt. */
object ComposableSingletonsEditorsKt {
    /**
     * The RowScope receiver matches a Material3 button's content slot, so these labels drop
     * straight into a button.
     */
    internal val deleteKeyLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Удалить ключ")
    }

    internal val createKeyLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Создать ключ")
    }

    internal val fromFileLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Из файла")
    }

    internal val copyPublicLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Копировать публичный")
    }

    internal val saveLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Сохранить")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Отмена")
    }

    internal val deleteLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Удалить")
    }

    /**
     * Plain lambda with no RowScope receiver, unlike the labels above, so it fits icon-only slots;
     * accessibility services announce its description.
     */
    internal val addIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Новая запись",
        )
    }
}
