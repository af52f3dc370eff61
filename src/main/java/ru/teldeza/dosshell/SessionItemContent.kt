/*
 * Renders the session at an index as a card whose action resumes that same session.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SessionItemContent(
    index: Int,
    items: List<ActiveSession>,
    onResume: (ActiveSession) -> Unit,
) {
    val session = items[index]
    SessionCard(session) { onResume(session) }
}
