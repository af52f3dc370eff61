/*
 * Serializable record of a named command, with a random UUID as default id.
 */
package ru.teldeza.dosshell

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Snippet(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val command: String = ""
)
