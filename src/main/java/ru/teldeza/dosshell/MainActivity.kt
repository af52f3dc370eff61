package ru.teldeza.dosshell

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

class MainActivity : FragmentActivity() {
    private lateinit var vault: Vault
    private lateinit var lock: AppLock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replace the platform "BC" provider with the bundled BouncyCastle at top priority.
        Security.removeProvider("BC")
        // Registered before Vault, Sessions and the rest are built, so any JCA lookup they make
        // finds this provider first.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        vault = Vault(this)
        Sessions.init(this, vault)
        // Colours are applied before setContent so the first composition already uses them.
        TerminalStyle.applyColors(vault.settings)
        lock = AppLock(this, vault)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            DosShellTheme(vault.settings.appTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Box(Modifier.systemBarsPadding().imePadding()) {
                        App(vault, lock)
                        // Drawn after App inside the same Box, so the lock screen covers it while
                        // locked.
                        if (lock.locked) LockScreen(lock)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lock.onForeground()
        Updater.check()
    }

    override fun onStop() {
        // Lock state is updated before the platform stop handling runs.
        lock.onBackground()
        Updater.installInBackground(this)
        super.onStop()
    }
}
