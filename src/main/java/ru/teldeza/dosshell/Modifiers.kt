/*
 * Holds Ctrl and Alt latch flags as Compose state, so toggling them recomposes readers; clear
 * resets both.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class Modifiers {
    var ctrl by mutableStateOf(false)
    var alt by mutableStateOf(false)
    fun clear() {
        ctrl = false
        alt = false
    }
}
