package ru.teldeza.dosshell

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The SFTP file browser, opened from the terminal's folder button against [TestServer]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileBrowserTest {
    private val server = TestServer()
    private val remote = server.root.toFile()

    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            Vault(ApplicationProvider.getApplicationContext()).update { it.copy(hosts = listOf(server.host())) }
        }

        override fun after() {
            server.close()
            remote.deleteRecursively()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Closed while the activity lives, then idled: a state write left queued on the main looper would stall the next test's Compose. */
    @After
    fun closeSessions() {
        Sessions.active.toList().forEach(Sessions::close)
        rule.waitForIdle()
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) { shown(text, substring) }

    private fun waitGone(text: String) = rule.waitUntil(15_000) { !shown(text) }

    private fun click(text: String) = waitFor(text).let { rule.onNodeWithText(text).performClick() }

    /** A button of the browser's horizontally scrolled tool row. */
    private fun tool(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun menu(name: String, action: String) {
        waitFor(name)
        rule.onNodeWithContentDescription("Действия: $name").performClick()
        click(action)
    }

    private fun name(value: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        click("OK")
    }

    /** Host list → connect → trust the key → the terminal's folder button. */
    private fun openFiles(vararg visible: String) {
        click(server.host().title)
        waitFor("Доверять")
        click("Доверять")
        rule.waitUntil(15_000) { rule.waitForIdle(); Sessions.active.single().state == ConnectionState.Connected }
        rule.onNodeWithContentDescription("Файлы").performClick()
        visible.forEach { waitFor(it) }
    }

    private fun remoteFile(name: String, text: String = "") = File(remote, name).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun browsesIntoFolderUpAndReloads() {
        remoteFile("d/inner.txt", "x")
        openFiles("/", "d")
        menu("d", "Properties")
        waitFor("Тип: DIRECTORY", substring = true)
        click("Закрыть")
        click("d")
        waitFor("inner.txt")
        waitFor("/d")
        tool("Вверх")
        waitGone("inner.txt")
        waitFor("d")
        remoteFile("late.txt")
        tool("Обновить")
        waitFor("late.txt")
    }

    @Test
    fun createsRenamesAndDeletes() {
        remoteFile("x.txt")
        openFiles("x.txt")
        tool("Новый файл")
        name("n.txt")
        waitFor("n.txt")
        tool("Новая папка")
        name("dir")
        waitFor("dir")
        assertTrue(File(remote, "n.txt").isFile && File(remote, "dir").isDirectory)
        menu("n.txt", "Rename")
        name("m.txt")
        waitFor("m.txt")
        assertEquals(setOf("m.txt", "dir", "x.txt"), remote.list()!!.toSet())
        menu("m.txt", "Delete")
        click("Да")
        waitGone("m.txt")
        rule.onNodeWithText("dir").performTouchInput { longClick() }
        click("x.txt")
        tool("Удалить")
        click("Да")
        waitGone("x.txt")
        waitFor("Новый файл")
        assertEquals(emptySet<String>(), remote.list()!!.toSet())
    }

    @Test
    fun copiesMovesAndCancelsPaste() {
        remoteFile("a.txt", "A")
        remoteFile("b.txt", "B")
        File(remote, "dst").mkdir()
        RandomAccessFile(File(remote, "big.bin"), "rw").use { it.setLength(1L shl 30) }
        openFiles("a.txt")
        menu("a.txt", "Copy")
        click("dst")
        waitFor("/dst")
        tool("Вставить (1)")
        waitFor("a.txt")
        tool("Вверх")
        menu("b.txt", "Cut")
        click("dst")
        waitFor("/dst")
        tool("Вставить (1)")
        waitFor("b.txt")
        waitGone("Вставить (1)")
        assertEquals(setOf("a.txt", "dst", "big.bin"), remote.list()!!.toSet())
        tool("Вверх")
        menu("big.bin", "Copy")
        click("dst")
        waitFor("/dst")
        tool("Вставить (1)")
        waitFor("1/1 big.bin")
        click("Отменить")
        waitFor("Отменено")
        assertEquals(setOf("a.txt", "b.txt"), File(remote, "dst").list()!!.toSet())
        assertEquals("AB", File(remote, "dst/a.txt").readText() + File(remote, "dst/b.txt").readText())
    }

    @Test
    fun editsAndRefusesConflictingSave() {
        remoteFile("e.txt", "hello")
        openFiles("e.txt")
        menu("e.txt", "Edit")
        waitFor("Сохранить")
        rule.onNode(hasSetTextAction()).performTextReplacement("hello world")
        click("Сохранить")
        waitFor("Файл сохранён")
        assertEquals("hello world", File(remote, "e.txt").readText())
        menu("e.txt", "Edit")
        waitFor("Сохранить")
        remoteFile("e.txt", "changed elsewhere")
        rule.onNode(hasSetTextAction()).performTextReplacement("mine")
        click("Сохранить")
        waitFor("Файл на сервере изменился", substring = true)
        assertEquals("changed elsewhere", File(remote, "e.txt").readText())
    }

    @Test
    fun systemBackClosesOnlyTheEditor() {
        remoteFile("d/b.txt", "x")
        openFiles("d")
        click("d")
        menu("b.txt", "Edit")
        waitFor("Сохранить")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("/d")
        assertTrue(shown("b.txt") && !shown("Сохранить"))
    }

    /** Answers the activity started for [action] with [data]. */
    private fun answer(action: String, data: Intent) {
        val shadow = shadowOf(rule.activity)
        val started = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == action }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun uploadsAndDownloads() {
        Robolectric.setupContentProvider(TestDocuments::class.java, TestDocuments.AUTHORITY)
        val device = Files.createTempDirectory("device").toFile().also { TestDocuments.root = it }
        File(device, "u1.txt").writeText("one")
        File(device, "u2.txt").writeText("two")
        File(device, "out").mkdir()
        remoteFile("u1.txt", "old")
        openFiles("u1.txt")
        val doc = { id: String -> DocumentsContract.buildDocumentUri(TestDocuments.AUTHORITY, id).also(TestDocuments::backWithFile) }
        tool("Загрузить")
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().apply {
            clipData = ClipData.newRawUri("", doc("u1.txt")).apply { addItem(ClipData.Item(doc("u2.txt"))) }
        })
        waitFor("Заменить на сервере: u1.txt?")
        click("Да")
        waitFor("Готово: 2")
        assertEquals("one two", File(remote, "u1.txt").readText() + " " + File(remote, "u2.txt").readText())

        click("u2.txt")
        answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(doc("saved.txt")))
        waitFor("Готово: 1")
        assertEquals("two", File(device, "saved.txt").readText())

        rule.onNodeWithText("u1.txt").performTouchInput { longClick() }
        click("u2.txt")
        tool("Скачать")
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(DocumentsContract.buildTreeDocumentUri(TestDocuments.AUTHORITY, "out")))
        waitFor("Готово: 2")
        assertEquals("one two", File(device, "out/u1.txt").readText() + " " + File(device, "out/u2.txt").readText())
    }
}

/**
 * Device documents for the pickers: ids are paths under [root]. A plain provider, as Robolectric's
 * ContentResolver.query calls the form DocumentsProvider refuses; it answers createDocument itself.
 */
class TestDocuments : ContentProvider() {
    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val uri = DocumentsContract.buildDocumentUriUsingTree(parent, id).also { backWithFile(it) }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
    }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "ru.teldeza.dosshell.test.documents"
        lateinit var root: File

        /** Streams [uri] from and to its file: Robolectric's ParcelFileDescriptor needs java.io opened to it. */
        fun backWithFile(uri: Uri) = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).run {
            val file = File(root, DocumentsContract.getDocumentId(uri))
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.outputStream() }
        }
    }
}
