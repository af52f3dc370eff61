package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Composable lambda singletons for Common.kt. */
object ComposableSingletonsCommonKt {
    /**
     * The AutoMirrored icon flips under right-to-left layouts. The description is what screen
     * readers announce.
     */
    internal val `lambda-1489721777`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * Draws nothing.
     */
    internal val `lambda--2135532475`: @Composable (() -> Unit) = {
    }
}
