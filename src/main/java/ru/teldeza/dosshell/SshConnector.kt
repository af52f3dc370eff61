/*
 * Opens an SSH session to a host, first connecting recursively through its chain of jump hosts and
 * tunnelling each hop over the previous hop's client. Every client created is added to a shared
 * list under a lock, so close() can disconnect them newest first. Host keys are checked against
 * fingerprints pinned in the vault. Unknown or changed keys go to the askHostKey callback, and
 * accepted keys are saved. Authentication offers a private key and/or a password taken from the
 * vault's credentials.
 */
package ru.teldeza.dosshell

import android.util.Base64
import java.io.IOException
import java.security.MessageDigest
import java.security.PublicKey
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthMethod
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource

/**
 * Поднимает SSH-соединение с цепочкой jump-хостов.
 * Клиенты закрываются в обратном порядке.
 */
class SshConnector(
    private val vault: Vault,
    private val askHostKey: (HostKeyQuestion) -> Boolean
) {
    /**
     * Clients in creation order: a jump host's client is added before the client of the host
     * behind it.
     */
    private val chain = mutableListOf<SSHClient>()

    fun connect(host: Host): SSHClient = connect(host, emptySet())

    private fun connect(host: Host, visited: Set<String>): SSHClient {
        // visited holds the ids on the current path, so A→B→A throws before any client is created
        // for that hop.
        if (host.id in visited) throw IOException("Цикл в цепочке jump-хостов")
        val jumpHost = vault.data.hosts.firstOrNull { it.id == host.jumpHostId }
        val via = jumpHost?.let { connect(it, visited + host.id) }
        val config = DefaultConfig().apply { keepAliveProvider = KeepAliveProvider.KEEP_ALIVE }
        // Registered before connecting, so close() also tears down a client whose connect or auth
        // throws.
        val client = SSHClient(config).also { synchronized(chain) { chain += it } }
        client.addHostKeyVerifier(Verifier())
        client.connectTimeout = 15_000
        with(client.connection.keepAlive) {
            // Together with the max count of 3, the connection drops after three unanswered
            // keep-alives sent 15 seconds apart.
            setKeepAliveInterval(15)
            (this as KeepAliveRunner).setMaxAliveCount(3)
        }
        // The hostname is resolved from the jump host's side.
        if (via != null) client.connectVia(via.newDirectConnection(host.hostname, host.port))
        else client.connect(host.hostname, host.port)
        val c = vault.credentials(host)
        // Each hop authenticates with its own credentials.
        client.auth(c.username, authMethods(client, c))
        return client
    }

    fun close() {
        synchronized(chain) {
            // runCatching keeps one failing disconnect from skipping the rest.
            chain.asReversed().forEach { runCatching { it.disconnect() } }
            chain.clear()
        }
    }

    private fun authMethods(client: SSHClient, c: Credentials): List<AuthMethod> {
        val methods = mutableListOf<AuthMethod>()
        if (c.privateKey.isNotBlank()) {
            // An empty passphrase is passed as no passphrase.
            val provider = client.loadKeys(c.privateKey, null, c.passphrase.ifEmpty { null }?.let(::secret))
            try {
                // Forces the key to be decoded now, so a bad key or passphrase fails with a
                // readable message.
                provider.private
            } catch (e: Exception) {
                throw UserAuthException("Не удалось прочитать ключ: ${e.message ?: e}", e)
            }
            methods += AuthPublickey(provider)
        }
        if (c.password.isNotEmpty()) methods += AuthPassword(secret(c.password))
        if (methods.isEmpty()) throw UserAuthException("Не задан ни пароль, ни ключ")
        return methods
    }

    private fun secret(value: String) = object : PasswordFinder {
        override fun reqPassword(resource: Resource<*>?) = value.toCharArray()
        // The value is fixed, so retrying would repeat the same answer.
        override fun shouldRetry(resource: Resource<*>?) = false
    }

    private fun fingerprint(key: PublicKey): String {
        // Hashes the key's SSH wire encoding and prints it unpadded, in the OpenSSH style.
        val blob = Buffer.PlainBuffer().putPublicKey(key).compactData
        val sha = MessageDigest.getInstance("SHA-256").digest(blob)
        return "SHA256:" + Base64.encodeToString(sha, Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private inner class Verifier : HostKeyVerifier {
        override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
            val id = "$hostname:$port"
            val type = KeyType.fromKey(key).toString()
            val fp = "$type ${fingerprint(key)}"
            val pinned = vault.data.knownHosts[id]
            if (pinned == fp) return true
            // pinned is null on first contact. Declining rejects the connection without saving
            // anything.
            if (!askHostKey(HostKeyQuestion(id, fp, pinned))) return false
            vault.update { it.copy(knownHosts = it.knownHosts + (id to fp)) }
            return true
        }

        /**
         * An empty list states no host-key algorithm preference.
         */
        override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
    }
}
