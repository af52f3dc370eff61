package ru.teldeza.dosshell

/** Default content type for host list items: always null. */
object HostNullFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every host item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
