/*
 * Guards the app with a biometric or device-credential prompt. onBackground stamps the
 * elapsed-realtime clock, and a later onForeground relocks if the lock is enabled and more than
 * GRACE_MS has passed, then calls unlock if still locked. unlock shows at most one prompt at a
 * time and clears locked only on success. enabled and locked are Compose state for the UI, and
 * toggle saves the setting through vault.
 */
package ru.teldeza.dosshell

import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Блокировка входа по биометрии/PIN устройства. Если в приложение
 * вернулись позже, чем через [GRACE_MS], требует подтверждения владельца.
 */
class AppLock(private val activity: FragmentActivity, private val vault: Vault) {

    var enabled by mutableStateOf(vault.data.lockEnabled)
        private set

    /**
     * Starts locked whenever the lock is enabled, so a cold start asks for confirmation before any
     * background stamp exists.
     */
    var locked by mutableStateOf(vault.data.lockEnabled)
        private set

    private var backgroundedAt = 0L
    private var prompting = false

    /** Есть ли на устройстве что-то, чем можно подтвердить вход. */
    val available: Boolean
        get() = BiometricManager.from(activity)
            .canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun toggle(value: Boolean) {
        vault.update { it.copy(lockEnabled = value) }
        // Does not touch locked, so turning the lock off while locked still requires unlock.
        enabled = value
    }

    fun onForeground() {
        // Zero means never backgrounded; e.g. returning after 90 000 ms exceeds 60 000 and
        // relocks, after 30 000 ms it does not.
        if (enabled && backgroundedAt != 0L &&
            SystemClock.elapsedRealtime() - backgroundedAt > GRACE_MS
        ) locked = true
        if (locked) unlock()
    }

    fun onBackground() {
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    fun unlock() {
        if (!available) {
            // Подтвердить вход нечем — снимаем блокировку.
            locked = false
            return
        }
        // Stops a second prompt while one is open; both the success and error callbacks reset the
        // flag.
        if (prompting) return
        prompting = true
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false
                locked = false
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Промпт не повторяем — только по новой попытке разблокировки.
                prompting = false
            }
        }
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("DosShell")
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .build(),
            )
    }

    private companion object {
        /** Сколько можно побыть вне приложения и вернуться без повторного входа. */
        const val GRACE_MS = 60_000L
        /**
         * The same set is checked by available and passed to the prompt, so the two always agree.
         */
        const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
