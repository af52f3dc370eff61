package ru.teldeza.dosshell

/**
 * Учётные данные для подключения.
 */
data class Credentials(
    val username: String,
    val password: String,
    val privateKey: String,
    val passphrase: String,
)
