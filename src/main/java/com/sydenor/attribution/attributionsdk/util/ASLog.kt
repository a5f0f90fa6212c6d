/*
 * Gates java.util.logging output by the log level held on the AnalyticsCore instance; with no
 * instance or no level, OFF applies and nothing is logged.
 */
package com.sydenor.attribution.attributionsdk.util

import com.sydenor.attribution.attributionsdk.AnalyticsCore
import java.util.logging.Logger

object ASLog {
    private val LOGGER = Logger.getLogger(ASLog::class.java.name)

    enum class Level {
        DEBUG,
        WARNING,
        ERROR,
        OFF
    }

    private fun getCurrentLogLevel(): Level {
        return AnalyticsCore.getInstance()?.logLevel ?: Level.OFF
    }

    internal fun debug(message: String) {
        // A message shows when the current level's ordinal is at or below its own, so WARNING (1)
        // passes warnings and errors but not debug (0).
        if (getCurrentLogLevel().ordinal <= Level.DEBUG.ordinal) {
            LOGGER.info("ExampleSdk - $message")
        }
    }

    internal fun error(message: String) {
        if (getCurrentLogLevel().ordinal <= Level.ERROR.ordinal) {
            LOGGER.severe("ExampleSdk - $message")
        }
    }

    internal fun warn(message: String) {
        if (getCurrentLogLevel().ordinal <= Level.WARNING.ordinal) {
            LOGGER.warning("ExampleSdk - $message")
        }
    }
}
