// Stand-in for the host IDE: the application is never an integration test.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  /**
   * Fixed false here, unlike the IDE's check.
   */
  fun isInIntegrationTest(): Boolean = false
}
