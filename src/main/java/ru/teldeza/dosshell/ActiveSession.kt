/*
 * Holds one connection's state as Compose observable properties, so UI reading terminal,
 * transport, state or attempt redraws when they change; retry hands this same object to
 * Sessions.connect.
 */
package ru.teldeza.dosshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.termux.terminal.TerminalSession

/** Состояние одного подключения. */
class ActiveSession(val host: Host) {
    var terminal: TerminalSession? by mutableStateOf(null)
    var transport: SessionTransport? by mutableStateOf(null)
    /**
     * Starts at Connecting, before any terminal or transport is set.
     */
    var state: ConnectionState by mutableStateOf(ConnectionState.Connecting)
    var attempt by mutableStateOf(0)

    /** Сессия закрывается. */
    var closing = false

    /** Повторное подключение этой сессии. */
    val retry = Runnable { Sessions.connect(this) }
}
