/*
 * Starts MainActivity under Robolectric and checks the first screen: the title and the add-host
 * text are displayed, the first security provider is BC, and the unlock string resolves. It then
 * draws the window into a PNG under target.
 */
package ru.teldeza.dosshell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with the real classes shows the host list. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHostList() {
        rule.onNodeWithText("DosShell").assertIsDisplayed()
        rule.onNodeWithText("Добавить хост").assertIsDisplayed()
        // Security.getProviders lists providers in preference order, so index 0 checks that BC was
        // put ahead of the platform's providers.
        assertEquals("BC", Security.getProviders()[0].name)
        assertEquals("Разблокировать", rule.activity.getString(R.string.lock_unlock))
        val root = rule.activity.window.decorView
        // Create the folder first, since outputStream fails when target does not exist.
        File("target").mkdirs()
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw
        // produce real pixels.
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            .let { bitmap -> File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
