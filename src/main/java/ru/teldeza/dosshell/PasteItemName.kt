/*
 * Maps a remote item to its name as a reusable function object.
 */
package ru.teldeza.dosshell

internal object PasteItemName : (RemoteItem) -> String {
    override fun invoke(item: RemoteItem): String = item.name
}
