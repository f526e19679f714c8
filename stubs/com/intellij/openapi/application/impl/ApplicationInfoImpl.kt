// Stand-in for the host IDE: the application is never an EAP build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  /**
   * Fixed false here, unlike the IDE's build info.
   */
  fun isEAP(): Boolean = false

  companion object {
    private val shadowInstance = ApplicationInfoImpl()

    fun getShadowInstance(): ApplicationInfoImpl = shadowInstance
  }
}
