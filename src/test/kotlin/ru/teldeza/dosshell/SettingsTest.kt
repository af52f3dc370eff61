/*
 * Drives MainActivity's settings screen under Robolectric and checks each change both on screen
 * and in what a fresh Vault reads from storage, so every setting must be saved at once. restart
 * recreates the activity to prove that values persist. The lock test also steps the activity
 * through lifecycle states and advances the system clock to cover locking again. Biometric
 * availability and prompt results come from Robolectric shadows.
 */
package ru.teldeza.dosshell

import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.termux.terminal.TerminalColors
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Sessions is global, so any session a test opens is closed on the UI thread before the next
     * test runs.
     */
    @After
    fun closeSessions() = rule.runOnUiThread { Sessions.active.toList().forEach(Sessions::close) }

    private fun openSettings() = rule.onNodeWithContentDescription("Настройки").performClick()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for idle so the recreated activity has composed before the next lookup.
     */
    private fun restart() = rule.activityRule.scenario.recreate().also { rule.waitForIdle() }

    @Test
    fun keyBarScreenReordersRemovesAddsAndResets() {
        openSettings()
        rule.onNodeWithText("Панель клавиш: настроить").performScrollTo().performClick()
        // A new Vault on each call reads what the screen saved to storage, not any state held in
        // memory.
        fun keyBar() = Vault(rule.activity).settings.keyBar
        // The default bar begins esc, tab, ctrl, so moving the first key down gives tab, esc,
        // ctrl, and removing the first key then leaves esc, ctrl at the front.
        rule.onAllNodesWithContentDescription("Ниже")[0].performClick()
        assertEquals(listOf("tab", "esc", "ctrl"), keyBar().take(3))
        rule.onAllNodesWithContentDescription("Убрать")[0].performClick()
        assertEquals(listOf("esc", "ctrl"), keyBar().take(2))
        // An added key goes to the end of the bar and is stored in lower case.
        rule.onNodeWithText("INS").performScrollTo().performClick()
        assertEquals("ins", keyBar().last())
        rule.onNodeWithText("Сбросить").performScrollTo().performClick()
        // Reset restores DEFAULT_KEY_BAR exactly, order included.
        assertEquals(DEFAULT_KEY_BAR, keyBar())
    }

    @Test
    fun fontSizeAndSchemeShowAtOnceRecolourLiveTerminalsAndStayAfterRestart() {
        // a live emulator: the session's connection is refused, its terminal stays
        val session = rule.runOnUiThread { Sessions.open(Host(hostname = "127.0.0.1", port = 1)) }
        // Keeps a reference to the emulator's live colour array, so the asserts below see the
        // scheme applied in place, without reopening the session.
        val colors = session.terminal!!.emulator!!.mColors.mCurrentColors
        openSettings()
        // onNode requires exactly one match, so the font slider must be the only node with
        // SetProgress; setting 16 directly avoids a drag.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(16f) }
        rule.onNodeWithText("Размер шрифта: 16").assertExists()
        rule.onNodeWithText("Dracula").performScrollTo().performClick()
        rule.onNodeWithText("Цветовая схема: Dracula").assertExists()
        assertEquals(Color.parseColor("#282a36"), colors[TerminalColors.BACKGROUND])
        // Index 1 is ANSI red, which Dracula sets to #ff5555.
        assertEquals(Color.parseColor("#ff5555"), colors[1])
        // performScrollTo fails if no such node exists, so this checks that the version label is
        // shown.
        rule.onNodeWithText("DosShell 2026.12.8.5").performScrollTo()

        restart()
        openSettings()
        rule.onNodeWithText("Размер шрифта: 16").assertExists()
        rule.onNodeWithText("Цветовая схема: Dracula").assertExists()
    }

    @Test
    fun lockTogglesOnlyWhenTheDeviceCanAuthenticateAndUnlocksThroughThePrompt() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java))
        // The lock switch is located as the third toggleable node, so adding a switch above it
        // shifts this index.
        val lockSwitch = { rule.onAllNodes(isToggleable())[2].performScrollTo() }
        biometrics.setCanAuthenticate(false)
        openSettings()
        // A device that cannot authenticate gets a disabled switch, so the lock cannot be turned
        // on.
        lockSwitch().assertIsNotEnabled()
        biometrics.setCanAuthenticate(true)
        // Restarting makes the screen read the changed availability.
        restart()
        openSettings()
        lockSwitch().assertIsEnabled().performClick()
        // Turning the switch on is saved at once.
        assertTrue(Vault(rule.activity).data.lockEnabled)

        // a cold start locks and asks; an error leaves it locked, the button asks again
        restart()
        rule.onNodeWithText("Разблокировать").assertExists()
        // Cancelling the prompt leaves the lock screen up.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        rule.waitForIdle()
        rule.onNodeWithText("Разблокировать").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        assertFalse(shown("Разблокировать"))

        // more than 60 s away locks again; with nothing left to authenticate, unlock clears at once
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Разблокировать").assertExists()
        // Turning authentication off before the click takes the path where unlocking needs no
        // prompt.
        biometrics.setCanAuthenticate(false)
        rule.onNodeWithText("Разблокировать").performClick()
        assertFalse(shown("Разблокировать"))
    }
}
