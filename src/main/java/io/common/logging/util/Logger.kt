package io.common.logging.util

import java.util.logging.Level

/**
 * The library's lazy logger: the message is built only when FINE is enabled for "io.telbetro".
 */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("io.telbetro")

    fun log(message: () -> String) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(message())
        }
    }
}
