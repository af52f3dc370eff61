/*
 * Maps every remote entry to a null content type.
 */
package ru.teldeza.dosshell

import net.schmizz.sshj.sftp.RemoteResourceInfo

internal object FileBrowserDefaultContentType : (RemoteResourceInfo) -> Any? {
    override fun invoke(item: RemoteResourceInfo): Any? = null
}
