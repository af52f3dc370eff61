package ru.teldeza.dosshell

/** A server key to confirm; previous is the pinned key when it changed, else null. */
data class HostKeyQuestion(val address: String, val fingerprint: String, val previous: String?)
