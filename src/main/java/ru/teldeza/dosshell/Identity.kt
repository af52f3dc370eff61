package ru.teldeza.dosshell

import java.util.UUID
import kotlinx.serialization.Serializable

/** A login shared by several hosts: user name, password and/or key. */
@Serializable
data class Identity(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val username: String = "",
    val password: String = "",
    val privateKey: String = "",
    val publicKey: String = "",
    val passphrase: String = "",
)
