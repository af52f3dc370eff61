package ru.teldeza.dosshell

/** What App shows. */
sealed interface Screen {
    data object Hosts : Screen
    data class Terminal(val session: ActiveSession) : Screen
    data class Edit(val host: Host) : Screen
    data object Keychain : Screen
    data class EditIdentity(val identity: Identity) : Screen
    data class Files(val session: ActiveSession) : Screen
    data object Settings : Screen
    data object KeyBar : Screen
}
