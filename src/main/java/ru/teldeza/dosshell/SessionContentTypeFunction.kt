package ru.teldeza.dosshell

/** Maps a list index to the content type of the session at that index. */
class SessionContentTypeFunction(
    private val contentType: (ActiveSession) -> Any?,
    private val items: List<ActiveSession>,
) : (Int) -> Any? {
    /**
     * Reads items on each call; an index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
