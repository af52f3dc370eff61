/*
 * Renders the host at an index as a card, binding connect and edit callbacks to that host.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.HostItemContent(
    index: Int,
    items: List<Host>,
    onConnect: (Host) -> Unit,
    onEdit: (Host) -> Unit,
) {
    val host = items[index]
    HostCard(host, { onConnect(host) }, { onEdit(host) })
}
