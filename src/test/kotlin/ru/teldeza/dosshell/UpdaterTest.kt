package ru.teldeza.dosshell

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSystemClock

/** Self-update against the stand-in of updates.example (stubs/update-server), reached on port 443. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdaterTest.PendingSession::class])
class UpdaterTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Updater is an object: a release left known would reach later tests' onStop (installInBackground). */
    @After
    fun forget() {
        Updater.available.value = null
    }

    /**
     * Polls until at least one node carries the text and fails after 15 s. onAllNodesWithText is
     * used because it gives an empty list where onNodeWithText would throw.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Overwrites the manifest. Only the sha256 field differs between the calls in this test.
     */
    private fun publish(sha256: String) = File(www, "version.json")
        .writeText("""{"code":2026120901,"name":"2026.12.9.1","apk":"dosshell.apk","sha256":"$sha256","notes":"x"}""")

    @Test
    fun checkOffersTheReleaseAndInstallVerifiesAndCommitsIt() {
        // 300 000 deterministic bytes (index times 31, cut to a byte), so any change in what
        // reaches the session shows up in assertArrayEquals.
        val apk = ByteArray(300_000) { (it * 31).toByte() }.also { File(www, "dosshell.apk").writeBytes(it) }
        // 64 zeros have the length of a SHA-256 hex digest but do not match this APK, so the first
        // install must fail the checksum.
        publish("0".repeat(64))
        // past the 15 min between checks, whatever an earlier start has checked
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        Updater.check()
        waitFor("Доступна версия 2026.12.9.1")

        rule.onNodeWithText("Установить").performClick()
        // The test relies on the install button still being offered after the failure, for the
        // second click below.
        waitFor("Не удалось обновить: контрольная сумма не совпала")

        // Lowercase hex with two digits per byte, so the 32-byte digest becomes 64 characters.
        publish(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        rule.onNodeWithText("Установить").performClick()
        // The install proceeds asynchronously, so wait until commit has stored the receiver.
        rule.waitUntil(15_000) { PendingSession.receiver != null }
        rule.onNodeWithText("Установка…").assertExists()
        // Checks that every byte of the APK reached the session stream unchanged.
        assertArrayEquals(apk, PendingSession.written!!.toByteArray())
        // the installer's answer
        PendingSession.receiver!!.sendIntent(
            rule.activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null,
        )
        // Lets the app handle the status intent before its state is checked.
        rule.waitForIdle()
        // After success the install state is cleared, while the release is still known and the
        // install button appears again.
        assertNull(Updater.state)
        rule.onNodeWithText("Установить").assertExists()
    }

    /** Like the real installer (and unlike Robolectric's, which answers at once without a status), answers when told. */
    @Implements(PackageInstaller.Session::class)
    class PendingSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Each openWrite hands out a fresh in-memory buffer and remembers it in written.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long) = ByteArrayOutputStream().also { written = it }

        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            // Keeping the receiver instead of answering leaves the install pending until the test
            // sends a status.
            receiver = statusReceiver
        }

        companion object {
            /**
             * Static, so the test can reach what the shadow instance created by Robolectric
             * recorded.
             */
            var written: ByteArrayOutputStream? = null
            var receiver: IntentSender? = null
        }
    }

    companion object {
        private val www = File("target/update-server/www")
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            www.mkdirs()
            // The relative paths assume the module directory as the working directory. Stderr goes
            // to a log file and stdout is read below.
            server = ProcessBuilder("python3", "stubs/update-server/serve.py", "target/update-server")
                .redirectError(File("target/update-server/log")).start()
            // Blocks until the server's first line is ready, so no check runs before it answers.
            assertEquals("ready", server.inputStream.bufferedReader().readLine())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Stops the server by closing its standard input, then waits for the process to end.
            server.outputStream.close()
            server.waitFor()
        }
    }
}
