// Stand-in for the host IDE: a logger that writes one line on stderr for each message and keeps it.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class Logger private constructor(private val category: String) {
  fun error(message: String) = log("ERROR", message)

  fun warn(message: String, t: Throwable) = log("WARN", "$message ($t)")

  private fun log(level: String, message: String) {
    val line = "$level [$category] $message"
    lines += line
    System.err.println(line)
  }

  companion object {
    /** Every line logged so far. */
    val lines: MutableList<String> = CopyOnWriteArrayList()

    /**
     * The category here is the simple class name; the IDE's Logger uses "#" and the full name.
     */
    fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}
