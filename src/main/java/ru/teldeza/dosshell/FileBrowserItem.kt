/*
 * Renders one row of the remote file list as a Material ListItem for the entry at a given index.
 * All screen state lives in MutableState holders owned by the caller. The row reads the selection
 * set and selection-mode flag, then hands the holders on to fileItemMenu, fileItemSelect and
 * fileItemClick, which may change them. Outside selection mode the row gets a trailing menu and a
 * long-press handler. Inside selection mode both are removed and the row reports its selected
 * state to accessibility.
 */
package ru.teldeza.dosshell

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

internal class FileBrowserItem(
    private val items: List<RemoteResourceInfo>,
    private val canBrowse: Boolean,
    private val scope: CoroutineScope,
    private val sftp: Lazy<SFTPClient>,
    private val saveAs: ManagedActivityResultLauncher<String, Uri?>,
    private val selected: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val fileMenu: MutableState<String?>,
    private val path: MutableState<String?>,
    private val editing: MutableState<EditableRemoteFile?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val renaming: MutableState<RemoteItem?>,
    private val clipboard: MutableState<FileClipboard?>,
    private val properties: MutableState<RemoteResourceInfo?>,
    private val deleting: MutableState<List<RemoteItem>>,
    private val entries: MutableState<List<RemoteResourceInfo>>,
    private val pendingDownloads: MutableState<List<DownloadFile>>,
    private val context: Context
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items[index] throws when the index is out of range, so the index must come from the same
        // list the lazy list was sized by.
        val item = items[index]
        val isSelected = fileBrowserSelection(selected).contains(item.name)
        val isSelecting = fileBrowserSelecting(selecting)
        // The menu is wrapped in a lambda rather than composed here, so in selection mode the slot
        // is null and ListItem draws no trailing content.
        val trailing: (@Composable () -> Unit)? = if (fileBrowserSelecting(selecting)) {
            null
        } else {
            {
                fileItemMenu(
                    item,
                    canBrowse,
                    fileMenu,
                    scope,
                    sftp,
                    path,
                    editing,
                    busy,
                    error,
                    status,
                    renaming,
                    clipboard,
                    selected,
                    selecting,
                    properties,
                    deleting
                )
            }
        }
        // Selection semantics are added only in selection mode; otherwise the plain Modifier
        // leaves the row's default semantics untouched.
        val semanticsModifier = if (isSelecting) {
            Modifier.semantics(mergeDescendants = false) {
                fileItemSemantics(isSelected)
            }
        } else {
            Modifier
        }
        // A null onLongClick makes combinedClickable ignore long presses, so a second long press
        // cannot re-enter selection while selection mode is active.
        val longClick = if (fileBrowserSelecting(selecting)) {
            null
        } else {
            // Keyed on item, so the same handler instance survives recompositions until the row
            // shows a different entry.
            remember(item) { { fileItemSelect(item, selected, selecting) } }
        }
        // The cached tap handler is rebuilt when the row's selection flag, entry, scope, client or
        // launcher changes. For example, selecting the row flips isSelected and yields a fresh
        // lambda that captures the new value.
        val click = remember(isSelected, item, scope, sftp, saveAs) {
            {
                fileItemClick(
                    isSelected,
                    item,
                    saveAs,
                    selecting,
                    selected,
                    path,
                    sftp,
                    entries,
                    scope,
                    busy,
                    error,
                    status,
                    pendingDownloads
                )
            }
        }
        // enabled = canBrowse turns off both the tap and the long press together when browsing is
        // not allowed.
        ListItem(
            headlineContent = { fileItemHeadline(item) },
            modifier = semanticsModifier.combinedClickable(
                enabled = canBrowse,
                onLongClickLabel = "\u0412\u044B\u0431\u0440\u0430\u0442\u044C",
                onLongClick = longClick,
                onClick = click
            ),
            supportingContent = { FileSizeText(item, context) },
            leadingContent = { FileTypeIcon(isSelecting, isSelected, item) },
            trailingContent = trailing
        )
    }
}
