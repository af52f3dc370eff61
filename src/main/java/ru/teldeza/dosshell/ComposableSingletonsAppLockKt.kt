/*
 * Stores the unlock label lambda once in an object, so callers share one instance across
 * compositions.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambda singletons for AppLock.kt. */
object ComposableSingletonsAppLockKt {
    internal val unlockLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Разблокировать")
    }
}
