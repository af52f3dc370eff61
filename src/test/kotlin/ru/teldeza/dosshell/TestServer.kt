package ru.teldeza.dosshell

import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.sshd.common.channel.PtyMode
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShell
import org.apache.sshd.server.shell.ProcessShellCommandFactory
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * An SSH server for the tests on 127.0.0.1 (Apache MINA SSHD): password and public-key login,
 * /bin/sh as the shell, exec, SFTP rooted at [root] and local forwarding.
 */
class TestServer(val root: Path = Files.createTempDirectory("sftp-root")) : AutoCloseable {
    val authorizedKeys = CopyOnWriteArrayList<PublicKey>()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser").also { Files.delete(it) })
        setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        setPublickeyAuthenticator { user, key, _ -> user == USER && authorizedKeys.any { KeyUtils.compareKeys(it, key) } }
        // Like a real PTY: Enter's CR reaches the shell as LF (ICRNL), its LF comes back as CR LF (ONLCR).
        shellFactory = object : ProcessShellFactory("/bin/sh", "/bin/sh", "-i") {
            override fun createInvertedShell(channel: ChannelSession) = object : ProcessShell(resolveEffectiveCommand(channel, command, elements)) {
                override fun resolveShellTtyOptions(modes: Map<PtyMode, Int>) = modes + mapOf(PtyMode.ICRNL to 1, PtyMode.ONLCR to 1)
            }
        }
        commandFactory = ProcessShellCommandFactory.INSTANCE
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(root)
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        start()
    }

    val port: Int get() = server.port

    /** A host entry that logs in here with the password. */
    fun host(label: String = "test") = Host(label = label, hostname = "127.0.0.1", port = port, username = USER, password = PASSWORD)

    /** How many SSH connections are open. */
    val connections: Int get() = server.activeSessions.size

    /** Cuts every open connection, as a network drop would. */
    fun dropAll() = server.activeSessions.forEach { it.close(true) }

    override fun close() = server.stop(true)

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
    }
}
