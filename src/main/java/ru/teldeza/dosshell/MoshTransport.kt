package ru.teldeza.dosshell

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.max

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.SFTPClient

/**
 * Transport that speaks the Mosh protocol.
 *
 * SSH is used only to start `mosh-server` and read its output line,
 * `MOSH CONNECT <port> <key>`. After that every byte of the session travels in
 * encrypted UDP datagrams, and when inbound traffic stops for a while a fresh
 * socket is bound so the conversation can carry on from a new address.
 */
class MoshTransport(
    private val host: Host,
    vault: Vault,
    askHostKey: (HostKeyQuestion) -> Boolean,
    private val onOpen: () -> Unit,
) : SessionTransport {

    override var fatal = false
    override var dropped = false

    private val connector = SshConnector(vault, askHostKey)

    private lateinit var crypto: MoshCrypto
    private lateinit var address: InetAddress
    private var port = 0
    @Volatile private var socket: DatagramSocket? = null

    private val incoming = LinkedBlockingQueue<ByteArray>()
    private var leftover = ByteArray(0)
    private val sequence = AtomicLong()
    private val start = System.currentTimeMillis()
    @Volatile private var closed = false

    // Everything below is touched by the writer, the reader and the tick thread,
    // so it is only ever used while holding [lock].
    private val lock = Any()
    private var localNum = 0L            // last event number we assigned
    private var ackedNum = 0L            // last event number the server confirmed
    private var remoteNum = 0L           // last event number we acknowledge back
    private val pending = ArrayDeque<Pair<Long, ByteArray>>()
    private var instructionId = 0L
    private var peerTimestamp = 0
    private var lastReceive = 0L
    private var lastSend = 0L
    private var heardServer = false
    private var openedAt = 0L
    @Volatile private var failure: String? = null
    private var needAck = false

    private var fragmentsId = -1L
    private var fragments = HashMap<Int, ByteArray>()
    private var fragmentsTotal = -1

    private var filesClient: SSHClient? = null
    /**
     * Files use a separate SSH connection, made on first use and kept until close.
     */
    override fun sftp(): SFTPClient {
        val client = filesClient
            ?: connector.connect(host).also { filesClient = it }
        return client.newSFTPClient()
    }

    override fun open(columns: Int, rows: Int) {
        try {
            val (serverPort, key) = startServer()
            crypto = MoshCrypto(key)
            address = InetAddress.getByName(host.hostname)
            port = serverPort
        } catch (e: Exception) {
            fatal = isFatal(e)
            throw e
        } finally {
            // The SSH connection is no longer needed once the port and key are known. It is closed
            // on failure too.
            connector.close()
        }
        // The 500 ms timeout makes receive return regularly, so the loop notices closing and a
        // replaced socket.
        socket = DatagramSocket().apply { soTimeout = 500 }
        // close() may have run while mosh-server was starting; it then released no socket, so the
        // open is cancelled and this one is closed here.
        if (closed) {
            socket?.close()
            throw IOException("Отменено")
        }
        openedAt = System.currentTimeMillis()
        lastReceive = openedAt

        // The first datagram tells the server how big our terminal is.
        addEvent(resizeEvent(columns, rows))

        Thread(::receiveLoop, "MoshReceive").start()
        Thread(::tickLoop, "MoshTick").start()
        onOpen()
    }

    /**
     * Starts mosh-server over SSH and returns the UDP port and key from its MOSH CONNECT line.
     */
    private fun startServer(): Pair<Int, String> {
        connector.connect(host).startSession().use { ssh ->
            val command = ssh.exec("mosh-server new -s -c 256 -l LANG=en_US.UTF-8")
            // Blocks until a line matches or stdout ends, so stderr is read only after stdout
            // closes.
            val line = command.inputStream.bufferedReader().lineSequence()
                .firstNotNullOfOrNull { CONNECT.find(it) }?.groupValues
            if (line != null) {
                return line[1].toInt() to line[2]
            }
            val stderr = command.errorStream.bufferedReader().readText().trim()
            throw IOException(
                "mosh-server не запустился: " + stderr.ifBlank { "нет ответа" }
            )
        }
    }

    private fun resizeEvent(columns: Int, rows: Int): ByteArray {
        val resize = ByteArrayOutputStream()
        Proto.uint(resize, 5, columns.toLong())
        Proto.uint(resize, 6, rows.toLong())

        val event = ByteArrayOutputStream()
        Proto.bytes(event, 3, resize.toByteArray())
        return event.toByteArray()
    }

    /** Queues one server-bound event and sends every event not yet acknowledged. */
    private fun addEvent(event: ByteArray) = synchronized(lock) {
        localNum += 1
        pending.addLast(localNum to event)
        send()
    }

    /**
     * Sends the whole unconfirmed queue, fragmented to fit in a packet.
     * Called while holding [lock].
     */
    private fun send(shutdown: Boolean = false) {
        val events = ByteArrayOutputStream()
        // Every unacknowledged event goes into each send, so a lost datagram is covered by the
        // next one.
        for ((_, event) in pending) Proto.bytes(events, 1, event)

        val instruction = ByteArrayOutputStream()
        Proto.uint(instruction, 1, PROTOCOL_VERSION)
        Proto.uint(instruction, 2, ackedNum)
        // A shutdown instruction carries SHUTDOWN in place of the newest event number.
        Proto.uint(instruction, 3, if (shutdown) SHUTDOWN else localNum)
        Proto.uint(instruction, 4, remoteNum)
        Proto.uint(instruction, 5, ackedNum)
        Proto.bytes(instruction, 6, events.toByteArray())

        val deflater = Deflater()
        deflater.setInput(instruction.toByteArray())
        deflater.finish()
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer))
        }
        deflater.end()

        // Each send gets a new id, so the receiver never mixes fragments of two instructions.
        val id = instructionId++
        val data = compressed.toByteArray()
        // Ceiling division, never below 1. For example, 2500 bytes gives 3 pieces of 1200, 1200
        // and 100 bytes.
        val pieces = max(1, (data.size + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE)
        for (number in 0 until pieces) {
            val part = data.copyOfRange(
                number * FRAGMENT_SIZE,
                minOf(data.size, (number + 1) * FRAGMENT_SIZE)
            )
            // The top bit marks the final fragment, so fragment numbers must stay below 0x8000.
            val last = if (number == pieces - 1) 0x8000 else 0
            // Milliseconds since start, kept to 16 bits. For example, 70000 ms is sent as 4464.
            val timestamp = ((System.currentTimeMillis() - start) and 0xffff).toInt()
            // The header is 14 bytes: two 2-byte timestamps, an 8-byte id and a 2-byte fragment
            // field.
            val payload = ByteBuffer.allocate(14 + part.size)
                .putShort(timestamp.toShort())
                .putShort(peerTimestamp.toShort())
                .putLong(id)
                .putShort((number or last).toShort())
                .put(part)
                .array()
            // Every datagram uses a distinct, increasing sequence value, including resends.
            val sent = sequence.getAndIncrement()
            val packet = crypto.seal(sent, payload)
            runCatching {
                socket?.send(DatagramPacket(packet, packet.size, address, port))
            }
            // A single lost datagram is recovered by resending, not by panicking.
        }
        lastSend = System.currentTimeMillis()
        needAck = false
    }

    /** Resends, sends a heartbeat, and rebuilds the socket when the network moves. */
    private fun tickLoop() {
        while (!closed) {
            Thread.sleep(50)
            synchronized(lock) {
                // With no reply within FIRST_REPLY_MS, the session fails. END wakes read, which
                // then throws this message.
                if (!heardServer && System.currentTimeMillis() - openedAt > FIRST_REPLY_MS) {
                    failure = "Нет ответа от mosh-server по UDP порт $port. Проверьте, " +
                        "что порт открыт и проброшен"
                    fatal = true
                    incoming.put(END)
                    return
                }
                val silent = System.currentTimeMillis() - lastSend
                when {
                    // Any received instruction is acknowledged within one 50 ms tick.
                    needAck -> send()
                    pending.isNotEmpty() && silent > RESEND_MS -> send()
                    // After HEARTBEAT_MS without sending, an empty event is queued and sent as a
                    // heartbeat.
                    silent > HEARTBEAT_MS -> {
                        localNum += 1
                        pending.addLast(localNum to ByteArray(0))
                        send()
                    }
                }
                // A long gap in inbound traffic means the address changed.
                // Bind a fresh socket; the encrypted session then carries on.
                if (System.currentTimeMillis() - lastReceive > ROAM_MS) {
                    // Resetting this stops a rebind on every tick while the silence lasts.
                    lastReceive = System.currentTimeMillis()
                    val old = socket
                    // The new socket is stored before the old one closes, so the receive loop
                    // never sees null.
                    socket = DatagramSocket().apply { soTimeout = 500 }
                    old?.close()
                }
            }
        }
    }

    private fun receiveLoop() {
        val buffer = ByteArray(4096)
        while (!closed) {
            // Re-read each pass to pick up a socket replaced by tickLoop. Closing the old one
            // throws IOException, which is skipped.
            val local = socket ?: break
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                local.receive(packet)
            } catch (_: IOException) {
                continue
            }
            // Datagrams that fail to open are dropped.
            val plaintext = crypto.open(packet.data, packet.length) ?: continue
            if (plaintext.size < 14) continue

            // timestamp(2) echo(2) id(8) fragment(2) payload
            val headerReader = ByteBuffer.wrap(plaintext)
            val timestamp = headerReader.short.toInt() and 0xffff
            headerReader.short          // echoed timestamp - bookkeeping only
            val id = headerReader.long
            val header = headerReader.short.toInt() and 0xffff
            val payload = ByteArray(headerReader.remaining()).also { headerReader.get(it) }

            synchronized(lock) {
                lastReceive = System.currentTimeMillis()
                heardServer = true
                peerTimestamp = timestamp
                assemble(id, header and 0x7fff, header and 0x8000 != 0, payload)
            }
        }
    }

    /** Called while holding [lock]. */
    private fun assemble(id: Long, number: Int, last: Boolean, payload: ByteArray) {
        // Fragments of older instructions are ignored.
        if (id < fragmentsId) return
        if (id != fragmentsId) {
            fragmentsId = id
            fragments = HashMap()
            fragmentsTotal = -1
        }
        fragments[number] = payload
        if (last) fragmentsTotal = number + 1
        if (fragmentsTotal < 0 || fragments.size < fragmentsTotal) return

        val compressed = ByteArrayOutputStream()
        for (index in 0 until fragmentsTotal) {
            // If an index is missing, the pieces are kept until it arrives.
            compressed.write(fragments[index] ?: return)
        }
        fragments = HashMap()
        // Repeats of a finished instruction are then dropped by the check above.
        fragmentsId = id + 1
        fragmentsTotal = -1
        handleInstruction(inflate(compressed.toByteArray()))
    }

    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (!inflater.finished()) {
            val read = inflater.inflate(buffer)
            // Stops on truncated input instead of looping forever.
            if (read == 0 && inflater.needsInput()) break
            out.write(buffer, 0, read)
        }
        inflater.end()
        return out.toByteArray()
    }

    private fun handleInstruction(data: ByteArray) {
        var oldNum = 0L
        var newNum = 0L
        var ackNum = 0L
        var diff = ByteArray(0)
        Proto.read(data) { field, value ->
            when (field) {
                2 -> oldNum = value as Long
                3 -> newNum = value as Long
                4 -> ackNum = value as Long
                6 -> diff = value as ByteArray
            }
        }

        // Pending holds ascending numbers, so confirmed events come off the front.
        if (ackNum != SHUTDOWN && ackNum > ackedNum) {
            ackedNum = ackNum
            while (pending.isNotEmpty() && pending.first().first <= ackNum) {
                pending.removeFirst()
            }
        }
        // On server shutdown, acknowledge with SHUTDOWN and end reading.
        if (newNum == SHUTDOWN) {
            remoteNum = SHUTDOWN
            send()
            incoming.put(END)
            return
        }
        // Accept only an instruction that follows directly from the state we
        // already hold. A diff against anything else cannot be applied.
        if (newNum > remoteNum && oldNum == remoteNum) {
            remoteNum = newNum
            if (diff.isNotEmpty()) applyDiff(diff)
        }
        // Duplicates are acknowledged as well, so the server learns our current number.
        needAck = true
    }

    /**
     * The server's terminal state is carried as a diff between state numbers,
     * not as a stream. The output bytes nested in the diff are queued in order
     * for the terminal.
     */
    private fun applyDiff(diff: ByteArray) {
        Proto.read(diff) { field, value ->
            if (field == 1) {
                Proto.read(value as ByteArray) { nested, inner ->
                    if (nested == 2) {
                        // Output bytes sit in field 4 inside field 2 of each field 1.
                        Proto.read(inner as ByteArray) { field2, content ->
                            if (field2 == 4) incoming.put(content as ByteArray)
                        }
                    }
                }
            }
        }
    }

    override fun read(buffer: ByteArray): Int {
        if (leftover.isEmpty()) {
            leftover = incoming.take()
            // Compared by identity, so an empty output chunk from the server is not taken as the
            // end.
            if (leftover === END) {
                val failure = failure
                if (failure != null) throw IOException(failure)
                return -1
            }
        }
        val count = minOf(buffer.size, leftover.size)
        leftover.copyInto(buffer, 0, 0, count)
        // The unread rest is kept for the next call.
        leftover = leftover.copyOfRange(count, leftover.size)
        return count
    }

    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        val payload = ByteArrayOutputStream()
        // Keystrokes are nested as field 4 inside field 2, the same layout as output.
        Proto.bytes(payload, 4, buffer.copyOfRange(offset, offset + count))
        val event = ByteArrayOutputStream()
        Proto.bytes(event, 2, payload.toByteArray())
        addEvent(event.toByteArray())
    }

    override fun resize(columns: Int, rows: Int) {
        // Resize is ignored before open creates the socket.
        if (socket != null) addEvent(resizeEvent(columns, rows))
    }

    override fun close() {
        if (closed) return
        closed = true
        if (socket != null) synchronized(lock) {
            // Send the shutdown instruction a few times.
            repeat(3) { send(shutdown = true) }
        }
        socket?.close()
        runCatching { filesClient?.disconnect() }
        connector.close()
        // Wakes a reader blocked in take, so read returns -1.
        incoming.put(END)
    }

    companion object {
        private val CONNECT = Regex("""MOSH CONNECT (\d+) (\S+)""")
        /**
         * A unique instance, recognized only by identity.
         */
        private val END = ByteArray(0)

        private const val PROTOCOL_VERSION = 2L
        /**
         * Sentinel number meaning the session is ending.
         */
        private const val SHUTDOWN = -1L
        /**
         * Keeps each datagram below the common 1500-byte Ethernet MTU.
         */
        private const val FRAGMENT_SIZE = 1200
        private const val RESEND_MS = 400L
        private const val HEARTBEAT_MS = 3000L
        private const val ROAM_MS = 10_000L
        private const val FIRST_REPLY_MS = 12_000L
    }
}
