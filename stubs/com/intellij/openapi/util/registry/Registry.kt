// Stand-in for the host IDE: registry keys read from JVM system properties; keeps the keys asked for.
package com.intellij.openapi.util.registry

import java.util.concurrent.CopyOnWriteArrayList

object Registry {
  /** Every key asked for so far. */
  val askedKeys: MutableList<String> = CopyOnWriteArrayList()

  fun `is`(key: String): Boolean {
    askedKeys += key
    // This reads a system property, so an unknown key gives false; the IDE's Registry knows only
    // registered keys.
    return java.lang.Boolean.getBoolean(key)
  }
}
