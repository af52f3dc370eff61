package ru.teldeza.dosshell

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One saved server. Defaults fill fields missing from serialized data; new hosts get random ids.
 * forwards holds one "localPort:remoteHost:remotePort" line per local forward.
 */
@Serializable
data class Host(
    val id: String = UUID.randomUUID().toString(),
    val label: String = "",
    val hostname: String = "",
    val port: Int = 22,
    val username: String = "",
    val group: String = "",
    val startCommand: String = "",
    val identityId: String = "",
    val password: String = "",
    val privateKey: String = "",
    val publicKey: String = "",
    val passphrase: String = "",
    val jumpHostId: String = "",
    val mosh: Boolean = false,
    val forwards: String = "",
) {
    /** The label, else the address. */
    val title: String
        get() = label.ifBlank { hostname }
}
