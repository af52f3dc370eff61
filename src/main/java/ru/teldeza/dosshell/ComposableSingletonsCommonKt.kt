/*
 * Shares a back-arrow icon and an empty lambda, each built once.
 */
package ru.teldeza.dosshell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Composable lambda singletons for Common.kt. */
object ComposableSingletonsCommonKt {
    /**
     * Auto-mirrored, so the arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * Draws nothing, filling a required slot with no content.
     */
    internal val emptyContent: @Composable (() -> Unit) = {
    }
}
