// Stand-in for the host IDE: the application is never a remote development host.
package com.intellij.idea

object AppMode {
  /**
   * Fixed false here; the IDE's answer depends on its startup mode.
   */
  fun isRemoteDevHost(): Boolean = false
}
