package ru.teldeza.dosshell

import kotlinx.serialization.Serializable

/**
 * Everything the vault keeps. knownHosts maps "host:port" to the pinned "type SHA256:…" key.
 */
@Serializable
data class VaultData(
    val hosts: List<Host> = emptyList(),
    val identities: List<Identity> = emptyList(),
    val knownHosts: Map<String, String> = emptyMap(),
    val lockEnabled: Boolean = false,
    val settings: Settings = Settings(),
    val snippets: List<Snippet> = emptyList(),
)
