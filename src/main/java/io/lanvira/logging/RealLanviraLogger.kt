/*
 * Prints SDK log lines to standard output with a fixed prefix, filtered by the configured level.
 * Each public method prints only when the level equals that method's own level or is VERBOSE. So
 * INFO shows info lines but not warnings or errors, and NONE prints nothing because printMessage
 * checks printLogs last.
 */
package io.lanvira.logging

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLanviraLogger(
    private val level: LanviraLogLevel,
    private val appId: String,
) : LanviraLogger {
    private val internalAppIds =
        listOf(
            "INTERNAL_APP_ID_1",
            "INTERNAL_APP_ID_2",
        )

    private val printLogs: Boolean = level != LanviraLogLevel.NONE
    /**
     * True only when appId is in internalAppIds. internal() also needs level ERROR or VERBOSE, and
     * it adds an "(Internal)" marker.
     */
    private val printInternalLogs: Boolean = internalAppIds.contains(appId)

    override fun debug(message: String) {
        if (level == LanviraLogLevel.DEBUG || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun info(message: String) {
        if (level == LanviraLogLevel.INFO || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun warning(message: String) {
        if (level == LanviraLogLevel.WARNING || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun error(
        message: String,
        error: Throwable?,
    ) {
        if (level == LanviraLogLevel.ERROR || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun internal(message: String) {
        if (printInternalLogs && (level == LanviraLogLevel.ERROR || level == LanviraLogLevel.VERBOSE)) {
            printMessage("(Internal) $message")
        }
    }

    private fun printMessage(message: String) {
        if (printLogs) {
            val fullMessage = "Lanvira: $message"
            println(fullMessage)
        }
    }
}
