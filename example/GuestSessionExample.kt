// The host's part: two guests join a session on the lobby stand-in and leave it, then the licence checks run.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.remote.RemoteSession
import com.intellij.cwm.guest.GuestSessionService
import com.intellij.cwm.license.JoinLinkSession
import com.intellij.cwm.license.LicenseConfig
import com.intellij.cwm.license.LicenseValidator
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.client.setup.ClientSetup
import com.intellij.platform.split.connection.impl.transport.TransportBasedConnection
import com.intellij.platform.split.connection.impl.transport.TransportSession
import com.jetbrains.codeWithMe.client.RemoteClient
import com.jetbrains.rdserver.connection.ServerConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import lobby.LobbyServer

/** Opens a guest's session in [project] with its connection over [transport]; returns both. */
fun connectGuest(project: Project, name: String, subject: String, transport: TransportType): Pair<ClientProjectSession, TransportBasedConnection> {
  // The GUEST kind is what GuestCountService filters on, so this session counts towards the guest
  // number once it is opened.
  val session = ClientProjectSession(project, ClientId(name), ClientKind.GUEST)
  // The install id is built from the name, so "ann" gives "install-ann". The subject travels
  // inside the RemoteClient that the transport session wraps.
  val connection = TransportBasedConnection(ClientSetup(transport, "install-$name"), TransportSession(RemoteClient(name, subject)))
  // The connection is registered under the session's client id, so later lookups of that client's
  // connection find this one.
  ServerConnectionManager.getInstance().clientConnections().forClient(session.clientId).add(connection)
  // Opening the session adds it to the sessions that the guest count reads.
  ClientSessionsManager.openSession(session)
  return session to connection
}

/** Starts the project's session [sessionId] on [lobby]. */
fun startSession(project: Project, lobby: LobbyServer, sessionId: String) =
  BackendJoinLinkManager.getInstance(project).setJoinLinkData(JoinLinkSession(sessionId, RemoteSession(lobby.sessionAddress(sessionId))))

/** Waits until everything launched in this scope so far is done. */
fun CoroutineScope.awaitChildren() = runBlocking { this@awaitChildren.coroutineContext.job.children.toList().joinAll() }

/**
 * The order matters. Both guests are connected before startSession, and the session is started
 * before initializeJoin, because the reports need a current session id. Without one, an error is
 * logged and nothing is reported.
 */
fun main() {
  val lobby = LobbyServer()
  val project = Project("example")
  val scope = CoroutineScope(SupervisorJob())
  val (ann, annConnection) = connectGuest(project, "ann", "ann@example.org", TransportType.DIRECT)
  val (bob, _) = connectGuest(project, "bob", "bob@example.org", TransportType.RELAY)
  startSession(project, lobby, "session-1")

  // All services share one scope. Its SupervisorJob keeps a failing child coroutine from
  // cancelling the others.
  val services = listOf(ann, bob).map { GuestSessionService(it, scope) }
  services.forEach { it.initializeJoin() }
  // Waits for any coroutines the services launched in scope, so the join reports are done before
  // ann's connection is terminated.
  scope.awaitChildren()

  // Only ann's connection is terminated and bob's stays live, so their disconnect reports carry
  // different reasons.
  annConnection.terminate()
  services.forEach { it.reportConnectionDuration() }
  scope.awaitChildren()

  // LicenseConfig.productCodes() splits this value on commas and trims it, so "PA,PB" gives ["PA",
  // "PB"].
  System.setProperty(LicenseConfig.PRODUCT_CODES_PROPERTY, "PA,PB")
  println("hasActiveLicense: ${LicenseValidator.hasActiveLicense()}")
  println("verifyLicenseSignature: ${LicenseValidator.verifyLicenseSignature()}")
  println("isRegistryEnabled: ${LicenseValidator.isRegistryEnabled()}")
  lobby.close()
}
