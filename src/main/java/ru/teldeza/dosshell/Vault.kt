package ru.teldeza.dosshell

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The app's saved state as JSON in its private files. [data] is Compose state, so screens that
 * read it (or [settings]) recompose after [update].
 */
class Vault(context: Context) {
    private val file = File(context.filesDir, "vault.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var data: VaultData by mutableStateOf(load())
        private set

    val settings: Settings
        get() = data.settings

    private fun load(): VaultData =
        if (file.exists()) json.decodeFromString(VaultData.serializer(), file.readText()) else VaultData()

    /** Applies [change] and writes the result through to the file. */
    fun update(change: (VaultData) -> VaultData) = synchronized(this) {
        val next = change(data)
        val temporary = File(file.path + ".tmp")
        temporary.writeText(json.encodeToString(VaultData.serializer(), next))
        temporary.renameTo(file)
        data = next
    }

    fun updateSettings(change: (Settings) -> Settings) = update { it.copy(settings = change(it.settings)) }

    /**
     * The identity named by host.identityId gives password, key and passphrase, and its user
     * name unless blank; without one the host's own fields count.
     */
    fun credentials(host: Host): Credentials {
        val identity = data.identities.firstOrNull { it.id == host.identityId }
            ?: return Credentials(host.username, host.password, host.privateKey, host.passphrase)
        return Credentials(
            identity.username.ifBlank { host.username },
            identity.password,
            identity.privateKey,
            identity.passphrase,
        )
    }
}
