/*
 * Turns a per-entry key function into an index-based key lookup over a fixed list of entries.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.RemoteResourceInfo

internal class FileBrowserItemKey(
    private val key: (RemoteResourceInfo) -> Any,
    private val items: List<RemoteResourceInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
