// Stand-in for the host IDE: the host's connection manager, its clients' connections and their info.
package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.ConnectionManager
import com.intellij.platform.split.connection.impl.ClientConnections
import com.intellij.platform.split.connection.impl.client.setup.ClientSetup
import java.security.MessageDigest

class ServerConnectionManager private constructor() : ConnectionManager {
  private val connections = ClientConnections()

  fun clientConnections(): ClientConnections = connections

  fun clientInfo(setup: ClientSetup): ClientInfo = ClientInfo(setup)

  companion object {
    private val instance = ServerConnectionManager()

    fun getInstance(): ServerConnectionManager = instance
  }
}

class ClientInfo(private val setup: ClientSetup) {
  /** A one-way hash of the client's install id. */
  fun anonymizedInstallId(): String =
    MessageDigest.getInstance("SHA-256").digest(setup.installId.toByteArray()).joinToString("") { "%02x".format(it) }
}
