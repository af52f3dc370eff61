package ru.teldeza.dosshell

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.termux.view.TerminalView
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * The open terminal sessions. Each connects on its own thread, feeds the transport's output into
 * its terminal on the main thread and sends what is typed to the transport.
 */
object Sessions {
    private lateinit var vault: Vault
    private val main = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadExecutor()

    val active = mutableStateListOf<ActiveSession>()

    /** The host key question waiting for HostKeyDialog. */
    val pendingHostKey = mutableStateOf<PendingHostKey?>(null)

    /** The terminal view on screen, if any. */
    var view: TerminalView? = null

    fun init(context: Context, vault: Vault) {
        this.vault = vault
    }

    fun open(host: Host): ActiveSession {
        val session = ActiveSession(host)
        session.terminal = TerminalSession(vault.settings.scrollback, Client(session))
        active += session
        connect(session)
        return session
    }

    /** Opens a new transport for [session] off the main thread. */
    fun connect(session: ActiveSession) {
        if (session.closing) return
        val host = session.host
        val onOpen = { onOpen(session) }
        val transport = if (host.mosh) MoshTransport(host, vault, ::askHostKey, onOpen)
        else SshTransport(host, vault, ::askHostKey, onOpen)
        session.transport = transport
        val emulator = session.terminal?.emulator
        val columns = emulator?.mColumns ?: 80
        val rows = emulator?.mRows ?: 24
        Thread({ run(session, transport, columns, rows) }, "Session-${host.title}").start()
    }

    private fun onOpen(session: ActiveSession) {
        val command = session.host.startCommand
        if (command.isNotBlank()) {
            val bytes = (command + "\r").toByteArray(Charsets.UTF_8)
            session.transport?.write(bytes, 0, bytes.size)
        }
        main.post {
            session.state = ConnectionState.Connected
            session.attempt = 0
        }
    }

    private fun run(session: ActiveSession, transport: SessionTransport, columns: Int, rows: Int) {
        var failure: Exception? = null
        try {
            transport.open(columns, rows)
            val buffer = ByteArray(8192)
            while (true) {
                val count = transport.read(buffer)
                if (count < 0) break
                val chunk = buffer.copyOf(count)
                main.post { session.terminal?.append(chunk, chunk.size) }
            }
        } catch (e: Exception) {
            failure = e
        }
        transport.close()
        main.post { ended(session, transport, failure) }
    }

    /** After a transport ends: retry after a drop while autoReconnect holds, else Disconnected. */
    private fun ended(session: ActiveSession, transport: SessionTransport, failure: Exception?) {
        if (session.closing || session.transport !== transport) return
        val retry = !transport.fatal && vault.settings.autoReconnect &&
            (transport.dropped || (failure != null && session.state == ConnectionState.Reconnecting))
        if (failure != null) {
            val text = "\r\n[${failure.message ?: failure}]\r\n".toByteArray()
            session.terminal?.append(text, text.size)
        }
        if (retry) {
            session.state = ConnectionState.Reconnecting
            session.attempt += 1
            main.postDelayed(session.retry, RETRY_MS * minOf(session.attempt, 5))
        } else {
            session.state = ConnectionState.Disconnected
        }
    }

    /** Reconnects by hand: drops a pending retry and starts over. */
    fun reconnect(session: ActiveSession) {
        main.removeCallbacks(session.retry)
        val old = session.transport
        session.transport = null
        if (old != null) Thread { old.close() }.start()
        session.state = ConnectionState.Connecting
        session.attempt = 0
        connect(session)
    }

    fun close(session: ActiveSession) {
        session.closing = true
        main.removeCallbacks(session.retry)
        session.transport?.let { Thread { it.close() }.start() }
        active.remove(session)
    }

    /** Asks HostKeyDialog and waits for the answer; called on a connecting thread, one question at a time. */
    private fun askHostKey(question: HostKeyQuestion): Boolean = synchronized(pendingHostKey) {
        val pending = PendingHostKey(question)
        main.post { pendingHostKey.value = pending }
        runBlocking { pending.answer.await() }
    }

    private class Client(private val session: ActiveSession) : TerminalSessionClient {
        override fun onTextChanged(session: TerminalSession) {
            view?.takeIf { it.currentSession === session }?.onScreenUpdated()
        }

        override fun onWrite(session: TerminalSession, data: ByteArray, offset: Int, count: Int) {
            val transport = this.session.transport ?: return
            val bytes = data.copyOfRange(offset, offset + count)
            writer.execute { runCatching { transport.write(bytes, 0, bytes.size) } }
        }

        override fun onSizeChanged(session: TerminalSession, columns: Int, rows: Int) {
            this.session.transport?.let { transport -> writer.execute { runCatching { transport.resize(columns, rows) } } }
        }

        override fun getTerminalCursorStyle() = vault.settings.cursorStyle
    }

    private const val RETRY_MS = 2_000L
}
