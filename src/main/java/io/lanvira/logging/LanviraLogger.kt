package io.lanvira.logging

interface LanviraLogger {
    fun debug(message: String)

    fun info(message: String)

    fun warning(message: String)

    fun error(
        message: String,
        error: Throwable? = null,
    )

    /**
     * Only for the SDK maker's own apps; other apps never see these.
     */
    fun internal(message: String)
}
