/*
 * Turns a per-entry content-type function into an index-based lookup over a fixed list.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.RemoteResourceInfo

internal class FileBrowserItemContentType(
    private val contentType: (RemoteResourceInfo) -> Any?,
    private val items: List<RemoteResourceInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
