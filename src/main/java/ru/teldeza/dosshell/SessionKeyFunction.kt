package ru.teldeza.dosshell

/** Maps a list index to the key of the session at that index. */
class SessionKeyFunction(
    private val key: (ActiveSession) -> Any,
    private val items: List<ActiveSession>,
) : (Int) -> Any {
    /**
     * Index outside items throws; Compose lazy lists need every key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
