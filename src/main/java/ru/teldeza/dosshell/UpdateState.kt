package ru.teldeza.dosshell

/**
 * Sealed, so a when over these states needs no else branch.
 */
sealed interface UpdateState {
    data object Checking : UpdateState

    /** Downloading the update. total may be null if the size is unknown. */
    data class Downloading(val received: Long = 0, val total: Long? = null) : UpdateState

    data object Verifying : UpdateState

    data object Installing : UpdateState

    data class Failed(val message: String) : UpdateState
}
