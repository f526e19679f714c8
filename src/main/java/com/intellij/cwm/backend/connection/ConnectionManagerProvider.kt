/*
 * Gives project code the host's connection manager: the provider is looked up as a per-project
 * service, but connectionManager() returns whatever ServerConnectionManager.getInstance() returns,
 * not an object tied to the project.
 */
package com.intellij.cwm.backend.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.ConnectionManager
import com.jetbrains.rdserver.connection.ServerConnectionManager

/** Gives the project's code the host's connection manager. */
class ConnectionManagerProvider {
  fun connectionManager(): ConnectionManager = ServerConnectionManager.getInstance()

  companion object {
    fun getInstance(project: Project): ConnectionManagerProvider = project.service()
  }
}
