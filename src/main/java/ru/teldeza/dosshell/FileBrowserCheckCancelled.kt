/*
 * Throws TransferCancelled as soon as the shared cancel flag is set.
 */
package ru.teldeza.dosshell

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun fileBrowserCheckCancelled(cancelRequested: AtomicBoolean) {
    if (cancelRequested.get()) throw TransferCancelled()
}
