/*
 * Builds the context menu for one remote entry in the SFTP file browser as a callable composable.
 * Edit and Rename hand off to FileMenuOpen and FileMenuRename. Copy, Cut, Properties and Delete
 * first close the menu by nulling fileMenu and then set shared state. No remote call is made in
 * this file.
 */
package ru.teldeza.dosshell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.SFTPClient

/**
 * Every MutableState belongs to the caller and is shared with the rest of the browser. sftp stays
 * Lazy and is never resolved here.
 */
internal class FileBrowserDropdownMenu(
    private val entry: RemoteResourceInfo,
    private val scope: CoroutineScope,
    private val sftp: Lazy<SFTPClient>,
    private val fileMenu: MutableState<String?>,
    private val path: MutableState<String?>,
    private val editing: MutableState<EditableRemoteFile?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val renaming: MutableState<RemoteItem?>,
    private val clipboard: MutableState<FileClipboard?>,
    private val selected: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val properties: MutableState<RemoteResourceInfo?>,
    private val deleting: MutableState<List<RemoteItem>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
          // Editing is offered for regular files only
          if (entry.attributes.type == FileMode.Type.REGULAR) {
              DropdownMenuItem(
                  text = { Text("Edit") },
                  onClick = remember(entry, scope, sftp) {
                {
                    FileMenuOpen(entry, fileMenu, path, sftp, editing, scope, busy, error, status)()
                }
            }
              )
          }
          DropdownMenuItem(
              text = { Text("Rename") },
              onClick = remember(entry) {
            {
                // Rename gets neither scope nor sftp. It only receives the path and renaming
                // state.
                FileMenuRename(entry, fileMenu, path, renaming)()
            }
        }
          )
          DropdownMenuItem(
              text = { Text("Copy") },
              onClick = remember(entry) {
            {
                fileMenu.value = null
                // The entry is wrapped as a one-item list through fileBrowserItem with the current
                // path. The final flag is false here and true for Cut, the only difference between
                // the two items.
                putOnClipboard(clipboard, selected, selecting, listOf(fileBrowserItem(path, entry)), false)
            }
        }
          )
          DropdownMenuItem(
              text = { Text("Cut") },
              onClick = remember(entry) {
            {
                fileMenu.value = null
                putOnClipboard(clipboard, selected, selecting, listOf(fileBrowserItem(path, entry)), true)
            }
        }
          )
          DropdownMenuItem(
              text = { Text("Properties") },
              onClick = remember(entry) {
            {
                fileMenu.value = null
                // Only the raw RemoteResourceInfo is stored. No attributes are fetched again.
                properties.value = entry
            }
        }
          )
          DropdownMenuItem(
              text = { Text("Delete") },
              onClick = remember(entry) {
            {
                fileMenu.value = null
                // This sets a one-element pending list. Nothing is removed at this point.
                deleting.value = listOf(fileBrowserItem(path, entry))
            }
        }
          )
    }

}
