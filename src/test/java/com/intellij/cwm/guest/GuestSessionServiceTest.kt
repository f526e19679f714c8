/*
 * Drives GuestSessionService against a local LobbyServer and checks what reaches the lobby, the
 * statistics events and the logger. Events and logger lines are static and pile up across tests,
 * so each test uses its own session id or counts lines from a mark. The lobby belongs to the test
 * instance and is closed after each test.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.transport.TransportBasedConnection
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rdserver.connection.ServerConnectionManager
import example.awaitChildren
import example.connectGuest
import example.startSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import lobby.LobbyServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class GuestSessionServiceTest {
  private val lobby = LobbyServer()
  private val project = Project("test")
  private val scope = CoroutineScope(SupervisorJob())

  @AfterTest
  fun stopLobby() = lobby.close()

  /**
   * Opens the session and calls initializeJoin at once. Callers must awaitChildren before checking
   * any results.
   */
  private fun join(name: String, transport: TransportType = TransportType.DIRECT): Pair<GuestSessionService, TransportBasedConnection> {
    val (session, connection) = connectGuest(project, name, "$name@example.org", transport)
    return GuestSessionService(session, scope).apply { initializeJoin() } to connection
  }

  /**
   * The trailing space keeps one session id from also matching events of a longer id that starts
   * with it.
   */
  private fun events(sessionId: String) = CodeWithMeLifecycleLogger.events.filter { "session=$sessionId " in it }

  @Test
  fun `a joining guest is reported to the lobby and to statistics`() {
    startSession(project, lobby, "join")
    val (_, connection) = join("joiner", TransportType.RELAY)
    scope.awaitChildren()

    // The lobby gets the SHA-256 hash of "install-joiner" from ClientInfo, not the raw install id.
    val anonymizedInstallId = ServerConnectionManager.getInstance().clientInfo(connection.setup()!!).anonymizedInstallId()
    assertEquals(listOf(LobbyServer.Report("/sessions/join/connected", mapOf(
      "transport" to "RELAY", "installId" to anonymizedInstallId, "moniker" to "joiner", "subject" to "joiner@example.org"))), lobby.reports)
    // guests=1 because this test instance's project has only the one session opened.
    assertEquals(listOf("onCwmGuestConnected session=join client=joiner guests=1 permissions=[(accessLevel, READ_ONLY)] " +
                        "transport=RELAY remoteDev=false"), events("join"))
  }

  @Test
  fun `a leaving guest is reported with a reason that tells a terminated connection from a live one`() {
    startSession(project, lobby, "leave")
    val (terminated, connection) = join("leaver")
    // Two guests are joined so that a terminated connection and a live one can be compared.
    val (live, _) = join("stayer", TransportType.RELAY)
    scope.awaitChildren()
    connection.terminate()
    terminated.reportConnectionDuration()
    live.reportConnectionDuration()
    scope.awaitChildren()

    val reports = lobby.reports.filter { it.path == "/sessions/leave/disconnected" }.associateBy { it.fields["moniker"] }
    val leaver = reports.getValue("leaver").fields
    // The keys are compared as a list, so this also pins the order of the fields in the form body.
    assertEquals(listOf("transport", "durationMillis", "reason", "installId", "moniker", "subject"), leaver.keys.toList())
    assertEquals("DIRECT", leaver["transport"])
    assertEquals("leaver@example.org", leaver["subject"])
    // The reason differs between the terminated connection and the live one.
    assertNotEquals(leaver["reason"], reports.getValue("stayer").fields["reason"])
    // Both events show guests=2 because disconnecting does not remove a session from the session
    // manager. minutes=0 because both connections lasted under a minute.
    assertEquals(setOf("onCwmGuestDisconnected session=leave client=leaver guests=2 minutes=0",
                       "onCwmGuestDisconnected session=leave client=stayer guests=2 minutes=0"),
                 events("leave").filter { it.startsWith("onCwmGuestDisconnected") }.toSet())
  }

  @Test
  fun `without a current session an error is logged and nothing is reported`() {
    // No startSession here, so the project has no current session id.
    val (service, _) = join("unlinked")
    scope.awaitChildren()
    // Counting from this mark checks only the lines logged by this report.
    val linesBefore = Logger.lines.size
    service.reportConnectionDuration()
    scope.awaitChildren()

    assertEquals(emptyList(), lobby.reports)
    assertTrue(CodeWithMeLifecycleLogger.events.none { "client=unlinked " in it })
    assertEquals(1, Logger.lines.size - linesBefore)
    assertTrue(Logger.lines.last().startsWith("ERROR [GuestSessionService]"))
  }

  @Test
  fun `a failing lobby is tried again and a lobby that keeps failing is logged`() {
    startSession(project, lobby, "retry")
    // The first connect POST gets a 500 and the retry succeeds, so exactly one report is kept.
    lobby.failNext(1)
    val (service, _) = join("retrier")
    scope.awaitChildren()
    assertEquals(listOf("/sessions/retry/connected"), lobby.reports.map { it.path })

    // Enough failures to outlast the retries. The lobby keeps no new report, and a WARN is logged
    // with the lobby's status.
    lobby.failNext(3)
    service.reportConnectionDuration()
    scope.awaitChildren()
    assertEquals(1, lobby.reports.size)
    assertTrue(Logger.lines.any { it.startsWith("WARN [GuestSessionService]") && "answered 500 to the disconnected report" in it })
    // The statistics event is recorded exactly once, even though the lobby report failed.
    assertEquals(1, events("retry").count { it.startsWith("onCwmGuestDisconnected session=retry client=retrier ") })
  }
}
