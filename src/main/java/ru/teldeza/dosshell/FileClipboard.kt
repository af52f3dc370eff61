/*
 * Holds a list of remote items together with a move flag.
 */
package ru.teldeza.dosshell

data class FileClipboard(val items: List<RemoteItem>, val move: Boolean)
