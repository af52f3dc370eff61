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
     * Each lambda captures nothing, so this one shared instance stays equal across recompositions
     * and every caller can reuse it.
     */
    internal val `lambda-25534232`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Удалить ключ")
    }

    internal val `lambda-1951147143`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Создать ключ")
    }

    internal val lambda921706800: @Composable (RowScope.() -> Unit) = {
        Text(text = "Из файла")
    }

    internal val `lambda870989799`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Копировать публичный")
    }

    internal val `lambda-822201926`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Сохранить")
    }

    internal val `lambda695704205`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Отмена")
    }

    internal val `lambda1053203958`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Удалить")
    }

    /**
     * Unlike the labels above, this has no RowScope receiver. The description is the screen-reader
     * label for the add icon.
     */
    internal val `lambda751794133`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Новая запись",
        )
    }
}
