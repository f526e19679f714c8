// Stand-in for the host IDE: client connections, their state and each client's group of connections.
package com.intellij.platform.split.connection.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.impl.client.setup.ClientSetup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

interface ConnectionState

object ActiveConnectionState : ConnectionState

object TerminatedConnectionState : ConnectionState

open class ClientConnection(private val setup: ClientSetup?) {
  private val state = MutableStateFlow<ConnectionState>(ActiveConnectionState)

  fun state(): StateFlow<ConnectionState> = state
  fun setup(): ClientSetup? = setup

  fun terminate() {
    state.value = TerminatedConnectionState
  }
}

class ClientConnections {
  private val groups = ConcurrentHashMap<ClientId, ClientConnectionGroup>()

  fun forClient(clientId: ClientId): ClientConnectionGroup = groups.computeIfAbsent(clientId) { ClientConnectionGroup() }
}

class ClientConnectionGroup {
  @Volatile private var active: ActiveConnection? = null

  fun add(connection: ClientConnection) {
    active = ActiveConnection(connection)
  }

  fun activeConnection(): ActiveConnection = checkNotNull(active) { "the client has no connection" }
}

class ActiveConnection(private val connection: ClientConnection) {
  fun connection(): ClientConnection = connection
}
