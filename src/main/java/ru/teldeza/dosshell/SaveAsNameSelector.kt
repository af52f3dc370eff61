/*
 * Maps each DownloadFile to its own name through a property reference.
 */
package ru.teldeza.dosshell

internal val saveAsNameSelector: (DownloadFile) -> String = DownloadFile::name
