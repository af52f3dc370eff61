/*
 * Closes the file action menu by setting the shared menu state back to null.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.MutableState

internal class FileMenuClose(
    private val fileMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        fileMenu.value = null
    }
}
