/*
 * Builds a terminal screen in Compose: a scrolling row of session tabs and actions, a reconnect
 * banner, one Termux TerminalView embedded through AndroidView, and a bar of extra keys. A single
 * remembered Modifiers object is handed both to the view's client and to the key bar. The view is
 * built once by the factory and then re-pointed at the current session and restyled in `update`.
 * Sessions.view follows that view and is cleared when it is released. Key bar presses write bytes
 * straight to the TerminalSession, not through the view.
 */
package ru.teldeza.dosshell

import android.content.Context
import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.terminal.KeyHandler
import com.termux.terminal.TerminalSession
import com.termux.view.TerminalView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Вкладки сессий + сам терминал + строка спецклавиш.
 */
@Composable
fun TerminalScreen(
    session: ActiveSession,
    vault: Vault,
    onSwitch: (ActiveSession) -> Unit,
    onFiles: () -> Unit,
    onClose: () -> Unit,
) {
    val modifiers = remember { Modifiers() }
    var showSnippets by remember { mutableStateOf(false) }
    // May be null; then snippet picks are dropped, no session is attached to the view and the key
    // bar is hidden.
    val terminalSession = session.terminal

    if (showSnippets) {
        SnippetDialog(
            vault = vault,
            onDismiss = { showSnippets = false },
            onPick = { text ->
                // Строка попадает через emulator.paste(): там же авто-оборачивание
                // bracketed-paste и вырезание опасных управляющих последовательностей.
                terminalSession?.emulator?.paste(text)
                showSnippets = false
            },
        )
    }

    val settings = vault.settings
    val icons = ComposableSingletonsTerminalScreen

    Column(Modifier.fillMaxSize()) {
        // Вкладки + действия — в одну горизонтально прокручиваемую строку.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected chip is found by identity (===), so only this exact ActiveSession
            // object is highlighted.
            for (tab in Sessions.active) {
                FilterChip(
                    selected = tab === session,
                    onClick = { onSwitch(tab) },
                    label = {
                        Text(tab.host.title + if (tab.state == ConnectionState.Disconnected) " ✕" else "")
                    },
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            // Действия с активной сессией. Файлы и сниппеты видны, только когда связь
            // жива; переподключение — пока сессия отключена или переподключается.
            // Закрытие доступно всегда.
            if (session.state == ConnectionState.Connected) {
                IconButton(onFiles, content = icons.filesIcon)
                IconButton(onClick = { showSnippets = true }, content = icons.snippetsIcon)
            }
            if (session.state == ConnectionState.Disconnected ||
                session.state == ConnectionState.Reconnecting
            ) {
                IconButton(onClick = { Sessions.reconnect(session) }, content = icons.reconnectIcon)
            }
            IconButton(onClose, content = icons.closeSessionIcon)
        }

        if (session.state == ConnectionState.Reconnecting) {
            Text(
                "Связь потеряна, переподключение… попытка ${session.attempt}",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Вьюху создаём при первом вхождении и переиспользуем. `update` перевешивает её
        // на другую сессию и перекрашивает — значит, переключение вкладки не пересоздаёт
        // вьюху.
        val factory = remember(settings, vault) {
            { context: Context ->
                TerminalView(context, null).apply {
                    isFocusableInTouchMode = true
                    setTextSize(fontPixels(this, settings.fontSizeSp))
                    setTerminalViewClient(ViewClient(this, modifiers, vault))
                    // onRelease clears Sessions.view only while it still points at this view, so a
                    // view that registered later is not unset.
                    Sessions.view = this
                }
            }
        }

        // Remembered without keys, so the same lambda instance is passed to AndroidView on every
        // recomposition.
        val onRelease: (TerminalView) -> Unit = remember {
            { view -> if (Sessions.view === view) Sessions.view = null }
        }

        AndroidView(
            factory = factory,
            update = { view ->
                Sessions.view = view
                // Шрифт и размер трогаем, только когда реально выбрали другой шрифт или размер.
                val fontKey = settings.fontId to settings.fontSizeSp
                if (view.tag != fontKey) {
                    view.tag = fontKey
                    view.setTextSize(fontPixels(view, settings.fontSizeSp))
                    view.setTypeface(TerminalStyle.typeface(view.context, settings))
                }
                view.setBackgroundColor(Color.parseColor("#" + TerminalStyle.scheme(settings).background))
                view.keepScreenOn = settings.keepScreenOn
                if (terminalSession != null) {
                    // With no terminal session, the view keeps whatever session it had attached
                    // before.
                    view.attachSession(terminalSession)
                }
                view.onScreenUpdated()
                view.post { view.requestFocus() }
            },
            // Отвязываем вью, когда она уходит с экрана.
            onRelease = onRelease,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )

        if (terminalSession != null) {
            KeyRow(terminalSession, modifiers, settings.keyBar)
        }
    }
}

/**
 * scaledDensity includes the user's font scale; the result is truncated, e.g. 14 sp at 2.625 gives
 * 36.75, so 36 px.
 */
private fun fontPixels(view: TerminalView, sp: Int): Int =
    (sp * view.resources.displayMetrics.scaledDensity).toInt()

@Composable
private fun KeyRow(session: TerminalSession, modifiers: Modifiers, keyBar: List<String>) {
    // Показываем только включённые в настройках клавиши, в заданном порядке.
    val keys = keyBar.mapNotNull { id -> BAR_KEYS.firstOrNull { it.id == id } }
    fun send(s: String) {
        // Text is encoded as UTF-8 and written to the session as raw bytes.
        val bytes = s.toByteArray(Charsets.UTF_8)
        session.write(bytes, 0, bytes.size)
    }
    fun press(action: BarAction) {
        // The early return comes before the `when`, so even Ctrl/Alt toggles are ignored until the
        // emulator exists.
        val emulator = session.emulator ?: return
        when (action) {
            BarAction.Ctrl -> modifiers.ctrl = !modifiers.ctrl
            BarAction.Alt -> modifiers.alt = !modifiers.alt
            is BarAction.Code -> {
                // У KeyHandler свои целочисленные флаги Ctrl/Alt — собираем Int-маску
                // из наших boolean-модификаторов.
                var mods = 0
                if (modifiers.ctrl) mods = mods or KeyHandler.KEYMOD_CTRL
                if (modifiers.alt) mods = mods or KeyHandler.KEYMOD_ALT
                // The emulator's cursor and keypad application modes are passed in, so a key can
                // yield different sequences depending on the running program's mode. A null code
                // means no bytes are sent.
                KeyHandler.getCode(action.keyCode, mods, emulator.isCursorKeysApplicationMode, emulator.isKeypadApplicationMode)
                    ?.let { send(it) }
            }
            is BarAction.Input -> {
                // Ctrl сворачивается в управляющий байт, Alt даёт ESC-префикс.
                val text = if (modifiers.ctrl) controlled(action.text) else action.text
                // E.g. with Alt latched and text "x", the bytes sent are ESC then "x".
                send(if (modifiers.alt) "\u001b" + text else text)
            }
        }
    }

    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
    ) {
        for (key in keys) {
            // Only a modifier key can be highlighted through `active`, and only while its latch is
            // on.
            val active = (key.action == BarAction.Ctrl && modifiers.ctrl) ||
                (key.action == BarAction.Alt && modifiers.alt)
            // Модификаторы защёлкиваются.
            val sticky = key.action == BarAction.Ctrl || key.action == BarAction.Alt
            Key(
                label = key.label,
                active = active,
                repeats = key.repeats,
                onPress = { press(key.action) },
                // После нажатия обычной клавиши защёлкнутые модификаторы сбрасываются;
                // нажатие самого модификатора их не трогает.
                onDone = { if (!sticky) modifiers.clear() },
            )
        }
    }
}

@Composable
private fun Key(
    label: String,
    active: Boolean,
    repeats: Boolean,
    onPress: () -> Unit,
    // Вызывается после тапа и после окончания автоповтора.
    onDone: () -> Unit,
) {
    // Repeat loops run in this scope, so they are cancelled when Key leaves the composition.
    val scope = rememberCoroutineScope()
    // Держим колбэки актуальными, не перезапуская жест.
    val currentPress by rememberUpdatedState(onPress)
    // The gesture block is keyed only on `repeats`, so it would otherwise keep the first callbacks
    // it captured.
    val currentDone by rememberUpdatedState(onDone)
    // Нажата прямо сейчас — для подсветки.
    val pressed = remember { mutableStateOf(false) }
    val flash = if (active || pressed.value) MaterialTheme.colorScheme.secondaryContainer else ComposeColor.Transparent
    val modifier = Modifier
        .background(flash)
        .pointerInput(repeats) {
            // Shared with onTap, which detectTapGestures still calls on a release after repeats.
            var repeated = false
            detectTapGestures(
                onPress = {
                    pressed.value = true
                    repeated = false
                    // Автоповтор — только у клавиш с repeats: после задержки клавиша
                    // срабатывает раз за разом, пока её держат.
                    val repeat = if (repeats) {
                        // Holding the key for about one second fires currentPress at 400 ms and
                        // then every 60 ms, roughly 11 times.
                        scope.launch {
                            delay(400)
                            repeated = true
                            while (true) {
                                currentPress()
                                delay(60)
                            }
                        }
                    } else {
                        // Keys without repeats fire only through onTap, which runs on release, not
                        // on touch down.
                        null
                    }
                    tryAwaitRelease()
                    pressed.value = false
                    repeat?.cancel()
                    if (repeated) currentDone()
                },
                onTap = {
                    if (!repeated) {
                        currentPress()
                        currentDone()
                    }
                },
            )
        }
        .padding(horizontal = 13.dp, vertical = 11.dp)

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The label's colour does not change; only the Box background signals the latched or
        // pressed state.
        Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}
