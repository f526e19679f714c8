// Stand-in for the host IDE: a connection over a transport session with a remote client.
package com.intellij.platform.split.connection.impl.transport

import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.client.setup.ClientSetup

class TransportSession(private val remoteClient: Any) {
  fun remoteClient(): Any = remoteClient
}

class TransportBasedConnection(setup: ClientSetup?, private val transportSession: TransportSession) : ClientConnection(setup) {
  fun transportSession(): TransportSession = transportSession
}
