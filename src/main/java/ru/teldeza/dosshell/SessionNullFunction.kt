package ru.teldeza.dosshell

/** Default content type for session list items: always null. */
object SessionNullFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every session item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
