// Stand-in for the host IDE's logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(name: String) {
  private val logger = java.util.logging.Logger.getLogger(name)

  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)
