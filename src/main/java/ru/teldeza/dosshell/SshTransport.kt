package ru.teldeza.dosshell

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.userauth.UserAuthException

/** Транспорт над sshj: SSH-сессия, PTY-shell и локальные пробросы портов. */
class SshTransport(
    private val host: Host,
    vault: Vault,
    askHostKey: (HostKeyQuestion) -> Boolean,
    private val onOpen: () -> Unit,
) : SessionTransport {
    private val connector = SshConnector(vault, askHostKey)
    private lateinit var client: SSHClient
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var shell: Session.Shell? = null

    override var fatal = false
        private set

    override var dropped = false
        private set

    @Volatile
    private var size = 80 to 24

    @Volatile
    private var closed = false

    // Слушающие сокеты пробросов: закрываем их сами в close().
    private val listeners = mutableListOf<ServerSocket>()

    /** SFTP поверх той же SSH-сессии; создаётся при первом обращении. */
    private val sftpClient by lazy { client.newSFTPClient() }
    override fun sftp(): SFTPClient = sftpClient

    override fun open(columns: Int, rows: Int) {
        size = columns to rows
        try {
            client = connector.connect(host)
            // Forwards are bound before the shell starts. A bad forward line or a busy port aborts
            // the whole open, and such an IOException is never marked fatal.
            startForwards()
            val channel = client.startSession()
            channel.allocatePTY("xterm-256color", size.first, size.second, 0, 0, emptyMap())
            val sh = channel.startShell()
            input = sh.inputStream
            output = sh.outputStream
            shell = sh
        } catch (e: Exception) {
            // Отмечаем ошибки, после которых повтор не поможет.
            fatal = isFatal(e)
            // A close() during the open has already emptied its lists; this releases what was
            // added to them after it.
            if (closed) close()
            // Rethrown so the caller still sees the cause. fatal only tells it whether a retry
            // makes sense.
            throw e
        }
        // Размер, изменившийся во время рукопожатия, догоняем уже на открытой сессии.
        if (size != columns to rows) resize(size.first, size.second)

        // close() мог сработать, пока шло рукопожатие, — тогда открытие отменено, а созданное
        // после него освобождается.
        if (closed) {
            close()
            throw IOException("Отменено")
        }
        // Runs only when the shell is up and close() has not cancelled the open.
        onOpen()
    }

    /** Поднимает объявленные в host.forwards локальные пробросы. */
    private fun startForwards() {
        // Blank lines are skipped. One unparsable line stops the loop, and sockets bound before it
        // stay in listeners until close().
        for (line in host.forwards.lineSequence().filter { it.isNotBlank() }) {
            val f = Forward.parse(line) ?: throw IOException("Неверный проброс: $line")
            val server = ServerSocket()
            try {
                server.reuseAddress = true
                // Bound to loopback only, so the forward is reachable from this device alone.
                // reuseAddress lets the port be rebound right after an earlier session released
                // it.
                server.bind(InetSocketAddress("127.0.0.1", f.localPort))
            } catch (e: IOException) {
                // Not yet in listeners, so close() would never release this socket.
                server.close()
                throw IOException("Порт ${f.localPort} занят", e)
            }
            // Locked because close() can run on another thread while forwards are being started.
            synchronized(listeners) { listeners.add(server) }
            val params = Parameters("127.0.0.1", f.localPort, f.remoteHost, f.remotePort)
            Thread({
                // listen() завершается при закрытии сокета или конце сессии.
                try {
                    // listen() blocks, so each forward gets its own thread.
                    client.newLocalPortForwarder(params, server).listen()
                } catch (_: IOException) {
                }
            }, "Forward-${f.localPort}").start()
        }
    }

    override fun read(buffer: ByteArray): Int = try {
        // Valid only after open() has returned; until then input is null.
        input!!.read(buffer).also {
            // EOF на канале без нашего закрытия — соединение умерло.
            if (it == -1 && !closed && !client.isConnected) dropped = true
        }
    } catch (e: IOException) {
        // Errors after our own close() are expected and do not count as a dropped connection.
        if (!closed) dropped = true
        throw e
    }

    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        output!!.write(buffer, offset, count)
        // Flushed on every write so keystrokes reach the server at once.
        output!!.flush()
    }

    override fun resize(columns: Int, rows: Int) {
        // Stored even before the shell exists, so open() can notice a resize made during the
        // handshake.
        size = columns to rows
        val sh = shell ?: return
        // Смена размера пишет в канал и может ждать, поэтому идёт в отдельном потоке.
        Thread({
            try {
                sh.changeWindowDimensions(columns, rows, 0, 0)
            } catch (_: Exception) {
            }
        }).start()
    }

    override fun close() {
        // Set first so that read errors caused by closing are not taken for a drop, and a pending
        // open() sees the cancellation.
        closed = true
        synchronized(listeners) {
            listeners.forEach { runCatching { it.close() } }
            listeners.clear()
        }
        connector.close()
    }
}

/** Повторять бессмысленно: отказ в авторизации или непроверяемый ключ хоста. */
fun isFatal(e: Exception): Boolean =
    e is UserAuthException ||
        (e is TransportException && e.disconnectReason == DisconnectReason.HOST_KEY_NOT_VERIFIABLE)
