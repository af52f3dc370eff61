package ru.teldeza.dosshell

import kotlinx.coroutines.CompletableDeferred

/** A host key question shown by HostKeyDialog; the connecting thread waits on answer. */
class PendingHostKey(val question: HostKeyQuestion, val answer: CompletableDeferred<Boolean> = CompletableDeferred())
