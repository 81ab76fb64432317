/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** The IDE log, written through java.util.logging. */
class Logger private constructor(private val log: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)
    fun debug(message: String) = log.fine(message)
    fun info(message: String) = log.info(message)
    fun warn(message: String) = log.warning(message)
    fun warn(t: Throwable) = log.log(Level.WARNING, t.toString(), t)
    fun warn(message: String, t: Throwable) = log.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}
