package ru.teldeza.dosshell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Downloads the published release and hands it to the system installer.
 *
 * The whole APK is checked against [Release.sha256] before anything reaches the
 * installer. On Android 12+ the session asks for no user action, so an update can
 * install without a prompt when this app is the installer of record.
 */
object Updater {

    internal var state by mutableStateOf<UpdateState?>(null)
        private set

    /** The newest release, once learned. Null means up to date, or not yet known. */
    val available: MutableState<Release?> = mutableStateOf(null)

    private val base = BuildConfig.UPDATE_URL
    /**
     * The manifest can gain fields without breaking this parser.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serializes fetches of the release manifest. */
    private val manifest = Mutex()

    /** Set while an install is in progress. */
    private val running = AtomicBoolean()

    private var lastCheck = 0L

    /**
     * Consults the release manifest without downloading the APK itself.
     * Safe to call often; it runs at most once per [CheckIntervalMs] and does
     * nothing while an install is in progress.
     */
    fun check() {
        if (running.get()) return
        val now = SystemClock.elapsedRealtime()
        // A lastCheck of 0 means no check has happened yet, so the first call always proceeds.
        if (lastCheck != 0L && now - lastCheck < CheckIntervalMs) return
        // This is stamped before the fetch, so a failed check also waits out the full interval.
        lastCheck = now
        scope.launch {
            try {
                refreshAvailable()
            } catch (failure: Exception) {
                // Ignored; a later check tries again.
            }
        }
    }

    /** Installs a known update when no session is active and no prompt would be needed. */
    fun installInBackground(context: Context) {
        // Any entry in Sessions.active puts the update off until a later call.
        if (available.value != null && Sessions.active.isEmpty() && canUpdateSilently(context)) {
            install(context)
        }
    }

    /** Whether the installer of record is this app, so updates need no prompt. */
    private fun canUpdateSilently(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 31 &&
            context.packageManager.getInstallSourceInfo(context.packageName)
                .installingPackageName == context.packageName

    /** Downloads and installs the newest release if there is one. */
    fun install(context: Context) {
        // Only one install runs at a time. A second call returns without changing state.
        if (!running.compareAndSet(false, true)) return
        state = UpdateState.Checking

        // The coroutine can outlive the context passed in, so only the application context is
        // kept.
        val app = context.applicationContext
        scope.launch {
            try {
                // With no newer release, finished(null) clears the state and frees running without
                // reporting an error.
                val release = refreshAvailable() ?: return@launch finished(null)

                state = UpdateState.Downloading()
                val apk = File.createTempFile("update-", ".apk", app.cacheDir)
                try {
                    download(apk, release)
                    state = UpdateState.Installing
                    commit(app, apk)
                } finally {
                    // Runs on success and on failure alike. By this point commit has already
                    // copied the bytes into the session.
                    apk.delete()
                }
            } catch (failure: Exception) {
                finished("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c: ${failure.message ?: failure}")
            }
        }
    }

    /** Leaves the outcome in [state] and allows the next install. */
    fun finished(message: String?) {
        // A null message leaves state null, which clears any progress shown.
        state = message?.let(UpdateState::Failed)
        running.set(false)
    }

    /**
     * Keeps check and install from fetching at once or overwriting available out of order.
     */
    private suspend fun refreshAvailable(): Release? = manifest.withLock {
        val text = withResponse(base + "version.json", revalidate = true) { connection ->
            connection.inputStream.use { it.readBytes().decodeToString() }
        }
        // Malformed JSON throws here. install reports that as a failure, and check ignores it.
        val fresh = json.decodeFromString(Release.serializer(), text)
        // Only releases newer than this build's version code count as updates.
        fresh.takeIf { it.code > BuildConfig.VERSION_CODE }.also { available.value = it }
    }

    private inline fun <T> withResponse(
        url: String,
        revalidate: Boolean = false,
        read: (HttpURLConnection) -> T,
    ): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15.seconds.inWholeMilliseconds.toInt()
            connection.readTimeout = 30.seconds.inWholeMilliseconds.toInt()
            connection.useCaches = false
            // Without compression, the content length matches the bytes actually read and hashed.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // useCaches only skips the local cache. This header also asks any caches along the way
            // not to serve a stale manifest.
            if (revalidate) connection.setRequestProperty("Cache-Control", "no-cache")

            val code = connection.responseCode
            // Any status other than 200 throws, so an error body is never parsed or hashed.
            if (code != 200) throw IOException("HTTP $code")
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun download(destination: File, release: Release) {
        val digest = MessageDigest.getInstance("SHA-256")
        withResponse(base + release.apk) { connection ->
            val total = connection.contentLengthLong.takeIf { it > 0 }
            state = UpdateState.Downloading(0, total)

            // Progress is reported at most every ProgressIntervalMs, and once the download completes.
            var lastReport = SystemClock.elapsedRealtime()

            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        done += read

                        val now = SystemClock.elapsedRealtime()
                        // When total is null, done never equals it, and only the timer triggers
                        // reports.
                        if (now - lastReport >= ProgressIntervalMs || done == total) {
                            state = UpdateState.Downloading(done, total)
                            lastReport = now
                        }
                    }
                }
            }
        }

        state = UpdateState.Verifying
        // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a". The 32-byte
        // digest gives 64 characters.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Catches a truncated or corrupted download before the installer ever sees it.
        if (!actual.equals(release.sha256, ignoreCase = true)) {
            throw IOException("\u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u043b\u0430")
        }
    }

    private fun commit(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }

        val session = installer.createSession(params)
        installer.openSession(session).use { write ->
            try {
                write.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Syncs the bytes to the session before commit.
                    write.fsync(out)
                }
            } catch (e: IOException) {
                // Closing alone would leave the session and its staged bytes behind.
                write.abandon()
                throw e
            }

            val result = Intent(context, UpdateReceiver::class.java).setPackage(context.packageName)
            // The installer has to add its status extras to this intent, so it must be mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The session id is the request code, so PendingIntents from different sessions never
            // match one another.
            val callback = PendingIntent.getBroadcast(context, session, result, flags)

            // commit returns before the install finishes. The result comes back as a broadcast to
            // UpdateReceiver, so running stays set until finished is called from there.
            write.commit(callback.intentSender)
        }
    }

    /** Minimum time between two manifest checks. */
    private const val CheckIntervalMs = 15 * 60 * 1000L

    /** Holds back per-buffer progress while downloading an update. */
    private const val ProgressIntervalMs = 250L
}

@Composable
fun UpdateBanner() {
    val release = Updater.available.value
    val state = Updater.state
    // Nothing to show when no release was found and no update work is underway.
    if (release == null && state == null) return
    // Installing is offered only when nothing is in progress or the last attempt failed
    val canInstall = state == null || state is UpdateState.Failed
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(16.dp)
    ) {
        if (release != null) {
            Text("Доступна версия ${release.name}", style = MaterialTheme.typography.titleSmall)
            val connected = Sessions.active.isNotEmpty()
            // Warn about losing sessions only when the install button below will actually appear.
            if (canInstall && connected) {
                Text(
                    "Обновление закроет открытые сессии",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        when (state) {
            is UpdateState.Downloading -> DownloadProgress(state)
            UpdateState.Verifying -> Text("Проверка обновления…", style = MaterialTheme.typography.bodySmall)
            UpdateState.Installing -> Text("Установка…", style = MaterialTheme.typography.bodySmall)
            is UpdateState.Failed -> Text(state.message, style = MaterialTheme.typography.bodySmall)
            UpdateState.Checking -> Text(
                "Проверяю последнюю версию…",
                style = MaterialTheme.typography.bodySmall
            )

            null -> Unit
        }
        if (release != null && canInstall) {
            // Read the context during composition, because the click handler cannot call
            // composables.
            val context = LocalContext.current
            // Closes every active session before installing, iterating over a copy of the list.
            Button(onClick = {
                Sessions.active.toList().forEach { Sessions.close(it) }
                Updater.install(context)
            }) {
                Text("Установить")
            }
        }
    }
}

@Composable
private fun DownloadProgress(downloading: UpdateState.Downloading) {
    val context = LocalContext.current
    val total = downloading.total
    val received = downloading.received
    val receivedBytes = Formatter.formatShortFileSize(context, received)
    // Without a known total the bar is indeterminate, and zero bytes so far means still
    // connecting.
    val text = if (total == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        if (received == 0L) "Подключение…" else "Скачано $receivedBytes"
    } else {
        // Clamped so overshoot never exceeds a full bar. For example, 30 of 120 bytes gives 0.25,
        // shown as 25%.
        val progress = (received.toDouble() / total).toFloat().coerceIn(0f, 1f)
        val percent = (progress * 100).toInt()
        val totalBytes = Formatter.formatShortFileSize(context, total)
        // Never negative, even when more bytes arrive than the total announced.
        val remaining = Formatter.formatShortFileSize(context, (total - received).coerceAtLeast(0))
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        )
        "$percent% · $receivedBytes из $totalBytes · осталось $remaining"
    }
    Text(text, style = MaterialTheme.typography.bodySmall)
}
