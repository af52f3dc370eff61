package ru.teldeza.dosshell

/**
 * Function value that gives each DownloadFile's name.
 */
private val saveAsNameSelector: (DownloadFile) -> String = DownloadFile::name
