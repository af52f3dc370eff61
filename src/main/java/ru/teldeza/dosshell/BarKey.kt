package ru.teldeza.dosshell

/** Одна клавиша панели. */
class BarKey(
    val id: String,
    val label: String,
    val action: BarAction,
    /** Повторяется при удержании. */
    val repeats: Boolean = false,
)
