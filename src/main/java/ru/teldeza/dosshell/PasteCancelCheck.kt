/*
 * Wraps fileBrowserCheckCancelled as a reusable suspend callback bound to one shared cancel flag.
 */
package ru.teldeza.dosshell

import java.util.concurrent.atomic.AtomicBoolean

internal class PasteCancelCheck(private val cancelRequested: AtomicBoolean) : suspend () -> Unit {
    override suspend operator fun invoke() = fileBrowserCheckCancelled(cancelRequested)
}
