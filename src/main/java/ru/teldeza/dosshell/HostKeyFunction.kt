package ru.teldeza.dosshell

/** Maps a list index to the key of the host at that index. */
class HostKeyFunction(
    private val key: (Host) -> Any,
    private val items: List<Host>,
) : (Int) -> Any {
    /**
     * Index outside items throws; Compose lazy lists need every key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
