package ru.teldeza.dosshell

/** Maps a list index to the content type of the host at that index. */
class HostContentTypeFunction(
    private val contentType: (Host) -> Any?,
    private val items: List<Host>,
) : (Int) -> Any? {
    /**
     * Reads items on each call; an index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
