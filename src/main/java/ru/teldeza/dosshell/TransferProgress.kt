package ru.teldeza.dosshell

/**
 * Per-file and byte-level progress for an in-flight copy: which file
 * ([index] of [count]) is being transferred and how many bytes of it
 * have been copied. [total] is null when the byte total is unknown.
 */
internal data class TransferProgress(
    val index: Int,
    val count: Int,
    val name: String,
    val total: Long? = null,
    val copied: Long = 0L,
)
