// Stand-in for the host IDE: the plugin is never run from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * Fixed false here; the IDE's answer depends on how it runs.
   */
  fun isRunningFromSources(): Boolean = false
}
