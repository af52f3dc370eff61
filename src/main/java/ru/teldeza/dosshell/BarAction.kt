package ru.teldeza.dosshell

/**
 * Sealed, so a when over actions must cover every case.
 */
sealed interface BarAction {
    /** Модификаторы. */
    data object Ctrl : BarAction
    data object Alt : BarAction

    /** Клавиша по коду. */
    data class Code(val keyCode: Int) : BarAction

    /** Готовая последовательность ввода. */
    data class Input(val text: String) : BarAction
}
