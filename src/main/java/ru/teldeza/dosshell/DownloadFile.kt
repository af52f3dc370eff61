/*
 * Holds a path and a name as one value with structural equality.
 */
package ru.teldeza.dosshell

data class DownloadFile(val path: String, val name: String)
