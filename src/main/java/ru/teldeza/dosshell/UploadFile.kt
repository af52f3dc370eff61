/*
 * Describes one local file for upload by its Android content Uri, with a name and a nullable size.
 */
package ru.teldeza.dosshell

import android.net.Uri

data class UploadFile(
    val uri: Uri,
    val name: String,
    val size: Long?
)
