/*
 * Runs whole sessions end to end. Each test stores hosts in the activity's Vault, opens them
 * through Sessions or by clicking, then polls the terminal transcript until the shell prints an
 * arithmetic result, which appears only if the shell really ran the command. Sessions is global,
 * so tearDown clears any pending host-key prompt and closes every active session before the server
 * stops. until is the only wait: it moves the Robolectric main looper forward in 100 ms steps so
 * posted and delayed work runs, then lets Compose settle before checking.
 */
package ru.teldeza.dosshell

import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** SSH and Mosh sessions against [TestServer], through MainActivity and Sessions as App drives them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the terminal view measures its font; LEGACY graphics never let Compose settle
class SessionsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each test gets its own server on a free port with a newly generated host key, so that key is
     * unknown to the vault until a test trusts it.
     */
    private val server = TestServer()

    /**
     * Reads MainActivity's private vault by reflection, so the test updates and reads the same
     * instance the activity uses.
     */
    private val vault: Vault
        get() = MainActivity::class.java.getDeclaredField("vault").run { isAccessible = true; get(rule.activity) } as Vault

    @After
    fun tearDown() {
        // Resets the global prompt so a dialog left open by one test cannot surface in the next.
        Sessions.pendingHostKey.value = null
        // Copies the list first, because close removes the session from active, as
        // tabsSwitchAndClose asserts.
        Sessions.active.toList().forEach(Sessions::close)
        server.close()
    }

    /** Waits, running the main looper (where the sessions post) and letting its clock move for delayed retries. */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) {
        // Each poll moves the paused looper's clock by 100 ms, so delayed posts such as reconnect
        // retries fire within the 20 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.waitForIdle()
        check()
    }
    /**
     * Matches substrings, so a text that embeds a word, such as a status line with an attempt
     * number, still counts as shown.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) {
        until { shown(text) }
        // The wait matches substrings, but onNodeWithText here needs exactly one node with that
        // exact text, so ambiguous or partial labels fail at the click.
        rule.onNodeWithText(text).performClick()
    }
    /**
     * Scrolls first because the key bar may not show every key at once.
     */
    private fun key(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Returns an empty string until the terminal and emulator exist, so checks can poll before the
     * session connects.
     */
    private fun ActiveSession.screen() = terminal?.emulator?.transcriptText.orEmpty()
    /**
     * Writes the bytes through the terminal session as if typed, bypassing the view and key bar.
     * Commands end in \r, which TestServer's ICRNL mode turns into a newline.
     */
    private fun ActiveSession.type(text: String) = text.toByteArray().let { terminal!!.write(it, 0, it.size) }
    private fun connected(session: ActiveSession) = until { session.state == ConnectionState.Connected }

    /** Opens [host] as the host list does and trusts the new server key. */
    private fun open(host: Host, trust: Boolean = true) = Sessions.open(host).also {
        // Only a server whose key is not yet pinned shows the trust dialog. Pass trust = false
        // once this server's key has been trusted in the test, or click waits for a dialog that
        // never appears.
        if (trust) click("Доверять")
        connected(it)
    }

    /** Shows [session]'s terminal through the host list's active sessions. */
    private fun resume(session: ActiveSession) {
        click(session.host.title)
        // An identity check: the view must show this session's terminal, not merely some session.
        until { Sessions.view?.currentSession === session.terminal }
    }

    @Test
    fun sshLoginAsksHostKeysTypesAndRunsStartCommand() {
        // The transcript holds started-6 only if the shell evaluated the command; a plain echo of
        // the command line would show $((2*3)).
        vault.update { it.copy(hosts = listOf(server.host("pw").copy(startCommand = "echo started-$((2*3))"))) }
        // Recreating the activity restarts it from the updated vault before the host is clicked.
        rule.activityRule.scenario.recreate()
        click("pw")
        until { shown("Новый сервер") }
        click("Доверять")
        val session = Sessions.active.single()
        connected(session)
        // Sends text the way a soft keyboard does, through the input connection and with \n, which
        // covers the IME path beside the direct writes used elsewhere.
        Sessions.view!!.onCreateInputConnection(EditorInfo()).commitText("echo hi-$((1+2))\n", 1)
        until { "started-6" in session.screen() && "hi-3" in session.screen() }
        val id = "127.0.0.1:${server.port}"
        // The pin is stored under address:port, and its value has " SHA256:" after the key type,
        // matching the stale value used further down.
        assertTrue(vault.data.knownHosts.getValue(id).contains(" SHA256:"))

        // A key login: the pinned server is not asked about again.
        val (private, public) = Keys.generateEd25519("test")
        // Registers the generated public key with the server so that the key login below is
        // accepted.
        server.authorizedKeys += AuthorizedKeyEntry.parseAuthorizedKeyEntry(public).resolvePublicKey(null, PublicKeyEntryResolver.IGNORING)
        // An empty password leaves only the private key to log in with. trust = false because this
        // server's key was pinned above, and the null pendingHostKey then confirms that no prompt
        // appeared.
        val keyed = open(server.host("key").copy(password = "", privateKey = private), trust = false)
        assertNull(Sessions.pendingHostKey.value)
        keyed.type("echo key-$((5*5))\r")
        until { "key-25" in keyed.screen() }

        // A changed key asks; refusing ends the session and keeps the old pin.
        vault.update { it.copy(knownHosts = mapOf(id to "ssh-ed25519 SHA256:stale")) }
        val changed = Sessions.open(server.host("changed"))
        until { shown("Ключ сервера ИЗМЕНИЛСЯ") }
        click("Отмена")
        until { changed.state == ConnectionState.Disconnected }
        // attempt is still 0, so refusing the key ended the session without scheduling a
        // reconnect.
        assertEquals(0, changed.attempt)
        // Refusing does not store the new key; the stale pin is kept.
        assertEquals("ssh-ed25519 SHA256:stale", vault.data.knownHosts[id])
    }

    @Test
    fun jumpHostChainCycleAndLocalForward() {
        // A one-shot echo server: it accepts a single connection and returns its first four bytes,
        // enough for the ping below.
        val echo = ServerSocket(0)
        thread(isDaemon = true) { echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4)) } }
        // Borrows a free port number and releases it at once, so the forward can listen on it.
        val local = ServerSocket(0).use { it.localPort }
        val jump = server.host("jump")
        // forwards has the form localPort:host:port, here pointing the borrowed port at the echo
        // server through the target. jumpHostId makes the target's connection pass through jump.
        val target = server.host("target").copy(jumpHostId = jump.id, forwards = "$local:127.0.0.1:${echo.localPort}")
        // a and b name each other as jump host, a cycle the app must report instead of connecting.
        val a = Host(id = "a", hostname = "127.0.0.1", jumpHostId = "b")
        val b = Host(id = "b", hostname = "127.0.0.1", jumpHostId = "a")
        vault.update { it.copy(hosts = listOf(jump, target, a, b)) }

        val session = open(target)
        // Two server sessions: one for jump and one for target tunnelled through it, both on the
        // same TestServer.
        assertEquals(2, server.connections)
        // soTimeout bounds the read, so a broken forward fails the test instead of hanging it.
        Socket("127.0.0.1", local).use {
            it.soTimeout = 10_000
            it.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(it.getInputStream().readNBytes(4)))
        }
        session.type("echo via-$((3+4))\r")
        until { "via-7" in session.screen() }
        echo.close()

        val loop = Sessions.open(a)
        until { loop.state == ConnectionState.Disconnected }
        // The cycle ends the session and prints its message into that session's own terminal.
        until { "Цикл в цепочке jump-хостов" in loop.screen() }
    }

    @Test
    fun moshSessionTalksUdp() {
        val session = open(server.host("mosh").copy(mosh = true))
        // mosh = true must switch the session's transport to MoshTransport, checked by exact
        // class.
        assertSame(MoshTransport::class.java, session.transport!!::class.java)
        session.type("echo mosh-$((6*7))\r")
        until { "mosh-42" in session.screen() }
        // The shell's exit shuts mosh-server down: the session ends without a retry.
        session.type("exit\r")
        until { session.state == ConnectionState.Disconnected }
        // A clean shell exit leaves attempt at 0, whereas a drop starts counting.
        assertEquals(0, session.attempt)
    }

    @Test
    fun tabsSwitchAndClose() {
        val one = open(server.host("one"))
        // The second session needs no trust click because opening the first pinned this server's
        // key.
        val two = open(server.host("two"), trust = false)
        until { shown("Активные сессии") && shown("на связи") }
        resume(two)
        click("one")
        until { Sessions.view?.currentSession === one.terminal }
        // Closing the shown session must switch the view to the remaining one.
        rule.onNodeWithContentDescription("Закрыть сессию").performClick()
        until { Sessions.view?.currentSession === two.terminal }
        assertEquals(listOf(two), Sessions.active.toList())
        rule.onNodeWithContentDescription("Закрыть сессию").performClick()
        // With no sessions left, the app returns to its start screen, found by the app's name.
        until { shown("DosShell") }
        assertEquals(0, Sessions.active.size)
    }

    @Test
    fun autoReconnectCountsAttemptsAndStopsOnFatalErrors() {
        // Credentials come from a stored identity rather than the host, so changing the identity
        // later changes what each retry logs in with.
        val identity = Identity(name = "login", username = TestServer.USER, password = TestServer.PASSWORD)
        vault.update { it.copy(identities = listOf(identity)) }
        val session = open(server.host("auto").copy(password = "", identityId = identity.id, startCommand = "echo up-$((1+1))"))
        resume(session)

        // Closing every connection from the server side looks like a network drop to the client,
        // which must enter Reconnecting with attempt 1 and show it on screen.
        server.dropAll()
        until { session.state == ConnectionState.Reconnecting && session.attempt == 1 && shown("попытка 1") }
        connected(session)
        // A successful reconnect resets the counter to 0.
        assertEquals(0, session.attempt)
        session.type("echo back-$((8+1))\r")
        // The start command runs again after the reconnect.
        until { "back-9" in session.screen() && Regex("up-2").findAll(session.screen()).count() == 2 }

        // A wrong password on a retry is fatal: no further attempts.
        vault.update { it.copy(identities = listOf(identity.copy(password = "wrong"))) }
        // The next retry logs in with the wrong password; that failure stops retrying after the
        // one attempt.
        server.dropAll()
        until { session.state == ConnectionState.Disconnected }
        // attempt stays at 1, the failed try, instead of dropping back to 0 as it does after a
        // success or a clean exit.
        assertEquals(1, session.attempt)

        // By hand, with the password mended.
        vault.update { it.copy(identities = listOf(identity)) }
        // The manual reconnect picks up the mended identity.
        rule.onNodeWithContentDescription("Переподключиться").performClick()
        connected(session)

        // Without autoReconnect a drop ends the session.
        vault.updateSettings { it.copy(autoReconnect = false) }
        // With autoReconnect off, the drop ends the session with no attempt counted.
        server.dropAll()
        until { session.state == ConnectionState.Disconnected }
        assertEquals(0, session.attempt)
    }

    /** A shown session whose shell prints the next [count] bytes it gets in octal. */
    private fun byteDump(label: String, count: Int) = open(server.host(label)).also {
        resume(it)
        it.type("echo ready; head -c$count | od -An -to1\r")
        // Waiting for ready ensures the pipe is reading before any key is sent.
        until { "ready" in it.screen() }
    }

    @Test
    fun keyBarCtrlAndAltLatchOnceThenClearAndHeldKeysRepeat() {
        // Twelve bytes: 036 for Ctrl+~, 176 for ~ once Ctrl has cleared, six for Alt+Left as ESC
        // [1;3D (xterm modifier 1 + 2), three for the single ESC [D the held Left sends, and 176
        // for the last ~.
        val session = byteDump("keys", 12)
        key("CTRL")
        key("~")
        key("~")
        key("ALT")
        key("\u2190")
        // Held past the 400 ms repeat delay: one repeated press, none more on release.
        rule.onNodeWithText("\u2190").performTouchInput { down(center); advanceEventTime(430); up() }
        key("~")
        // The od line is wider than the terminal, which wraps it.
        until { "036 176 033 133 061 073 063 104 033 133 104 176" in session.screen().replace('\n', ' ') }
    }

    @Test
    fun hardwareCtrlAndAltApplyToTypedKeys() {
        // Three bytes: Ctrl+C gives 003, and Alt+X gives ESC followed by x, which is 033 170.
        val session = byteDump("hardware", 3)
        // Sends only ACTION_DOWN, with both the general and the left-side meta bit set, as a
        // keyboard reports a held left modifier.
        fun press(code: Int, meta: Int) = Sessions.view!!.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        press(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        press(KeyEvent.KEYCODE_X, KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON)
        until { "003 033 170" in session.screen() }
    }

    @Test
    fun snippetIsAddedAndPastedIntoTheSession() {
        val session = open(server.host("snip"))
        resume(session)
        rule.onNodeWithContentDescription("Сниппеты").performClick()
        rule.onNodeWithText("Название").performTextInput("sum")
        // The command ends in \n, and the arithmetic shows that the pasted snippet ran in the
        // shell.
        rule.onNodeWithText("Команда").performTextInput("echo snip-$((4+5))\n")
        click("Добавить")
        // The new snippet is written to the vault as soon as it is added.
        until { vault.data.snippets.map { it.name } == listOf("sum") }
        click("sum")
        until { "snip-9" in session.screen() }
        rule.onNodeWithContentDescription("Сниппеты").performClick()
        // Reopening the sheet lists the saved snippet with its delete control.
        click("Удалить")
        until { vault.data.snippets.isEmpty() }
    }
}
