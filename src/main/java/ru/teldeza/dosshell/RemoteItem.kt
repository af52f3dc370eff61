package ru.teldeza.dosshell

/** A remote file or folder by its full path and name. */
data class RemoteItem(val path: String, val name: String)
