/*
 * Checks the app's rules without the UI. File operations run as SFTPClient extensions against a
 * live TestServer whose root is a temporary folder, so each test seeds files through java.io.File
 * and reads the results back the same way. withSftp owns the whole connection lifetime, and
 * refused asserts that a suspend call fails with an IOException carrying a given message fragment.
 * The Proto, controlled and Vault checks need no server.
 */
package ru.teldeza.dosshell

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import net.schmizz.sshj.sftp.SFTPClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app rests on: remote file operations, the Mosh wire format, Ctrl keys and the vault's file. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Runs the suspend block to completion on the test thread. It passes only if the block throws
     * IOException and the message contains the fragment, so any other exception type fails the
     * test.
     */
    private fun refused(message: String, block: suspend () -> Unit) =
        assertTrue(assertThrows(IOException::class.java) { runBlocking { block() } }.message!!.contains(message))

    /**
     * Hands the block an SFTP client and the server's root as a File. use stops the server after
     * the connector is closed, whatever the block throws.
     */
    private fun withSftp(block: suspend SFTPClient.(File) -> Unit) = TestServer().use { server ->
        val connector = SshConnector(Vault(ApplicationProvider.getApplicationContext())) { true }
        try {
            // The SFTP client is closed by use before runBlocking returns; the connector is closed
            // afterwards in finally.
            runBlocking { connector.connect(server.host()).newSFTPClient().use { it.block(server.root.toFile()) } }
        } finally {
            connector.close()
        }
    }

    @Test
    fun pasteNamesCopiesAndRefusesAFolderIntoItself() = withSftp { root ->
        File(root, "a.txt").writeText("a")
        // A dot file has no extension to keep, so its copy gets the number at the end of the whole
        // name.
        File(root, ".bashrc").writeText("b")
        File(root, "dir/sub").mkdirs()
        File(root, "dir/sub/x").writeText("x")
        // With the false flag, pasting into the item's own folder copies it under a free name:
        // a.txt becomes a (1).txt, keeping the extension after the number, and a folder is copied
        // with its contents.
        for (name in listOf("a.txt", ".bashrc", "dir")) pasteItem(RemoteItem("/$name", name), "/", false, {}, {}, {})
        assertEquals("a", File(root, "a (1).txt").readText())
        assertEquals("b", File(root, ".bashrc (1)").readText())
        assertEquals("x", File(root, "dir (1)/sub/x").readText())
        // A folder may not be pasted into its own subtree; the refusal is recognised by its
        // message fragment.
        refused("внутрь неё самой") { pasteItem(RemoteItem("/dir", "dir"), "/dir/sub", true, {}, {}, {}) }
        refused("уже существует") { renameItem("/a.txt", "/.bashrc") }
        // With true, pasting a.txt into its own folder leaves it in place and adds no numbered
        // copy.
        pasteItem(RemoteItem("/a.txt", "a.txt"), "/", true, {}, {}, {})
        assertEquals("a", File(root, "a.txt").readText())
        // Six entries, three originals and three copies, show that neither refused call nor the
        // in-place paste left anything behind.
        assertEquals(listOf(".bashrc", ".bashrc (1)", "a (1).txt", "a.txt", "dir", "dir (1)"), root.list()!!.sorted())
    }

    @Test
    fun editorOpensOnlySmallUtf8Text() = withSftp { root ->
        File(root, "bin").writeBytes(byteArrayOf(1, 2, 3))
        // A lone 0xE9 byte is not valid UTF-8, so this checks the encoding rule apart from the
        // binary check on the bytes above.
        File(root, "latin").writeBytes(byteArrayOf(0xE9.toByte()))
        // 256 * 1024 + 1 = 262145 bytes, one past the limit, so the size check is tested at its
        // edge.
        File(root, "big").writeText("x".repeat(256 * 1024 + 1))
        refused("только текстовые") { openEditor(RemoteItem("/bin", "bin")) }
        refused("UTF-8") { openEditor(RemoteItem("/latin", "latin")) }
        refused("256") { openEditor(RemoteItem("/big", "big")) }
        File(root, "ok").writeText("line\n")
        val file = openEditor(RemoteItem("/ok", "ok"))
        // The same limit applies when saving and is measured on the text to be written.
        refused("256") { saveEditor(file, "y".repeat(256 * 1024 + 1)) }
        saveEditor(file, "new\n")
        assertEquals("new\n", File(root, "ok").readText())
    }

    @Test
    fun protoReadsBackWhatItWrites() {
        // Field 5 holds 300, which takes two varint bytes; the result is nested below as a
        // length-delimited field.
        val inner = ByteArrayOutputStream().also { Proto.uint(it, 5, 300) }.toByteArray()
        val out = ByteArrayOutputStream()
        // Reads back as -1L, so a negative Int keeps its sign through the round trip and varints
        // come back as Long.
        Proto.uint(out, 3, -1)
        Proto.bytes(out, 6, inner)
        val fields = mutableListOf<Pair<Int, Any>>()
        // read calls the lambda once per field in wire order, giving a Long for varints and a
        // ByteArray for length-delimited fields, which the cast below relies on.
        Proto.read(out.toByteArray()) { field, value -> fields += field to value }
        assertEquals(3 to -1L, fields[0])
        assertArrayEquals(inner, fields[1].second as ByteArray)
        // 0x32 is field 6 with wire type 2 and declares length 5, but only one byte follows, so a
        // truncated field must throw IOException rather than read past the end.
        assertThrows(IOException::class.java) { Proto.read(byteArrayOf(0x32, 5, 1)) { _, _ -> } }
    }

    @Test
    fun ctrlTurnsSymbolsIntoControlBytes() {
        // Each line checks one mapping: '-' gives 0x1F, lower-case c gives the same byte as
        // Ctrl-C, and '[' gives ESC.
        assertEquals("\u001F", controlled("-"))
        assertEquals("\u0003", controlled("c"))
        assertEquals("\u001B", controlled("["))
        // A symbol with no control form, and any string longer than one character, passes through
        // unchanged.
        assertEquals("!", controlled("!"))
        assertEquals("ab", controlled("ab"))
    }

    @Test
    fun vaultLoadsOlderDataWithDefaults() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Mimics older stored data: one host with only id and hostname, settings with a single
        // field, and an unknown top-level key that loading must ignore rather than fail on.
        File(context.filesDir, "vault.json").writeText("""{"hosts":[{"id":"1","hostname":"h"}],"settings":{"fontSizeSp":20},"extra":1}""")
        val data = Vault(context).data
        // Equality with a Host built from defaults shows that every missing field takes its
        // constructor default.
        assertEquals(Host(id = "1", hostname = "h"), data.hosts.single())
        assertEquals(Settings(fontSizeSp = 20), data.settings)
        // With no label stored, title falls back to the hostname.
        assertEquals("h", data.hosts.single().title)
    }
}
