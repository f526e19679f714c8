// Stand-in for the host IDE: the client sessions the host has opened for its projects.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { GUEST }

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind)

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun openSession(session: ClientProjectSession) {
    // Sessions are never removed in this stub, unlike the IDE's, which drops a closed session.
    sessions += session
  }

  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    sessions.filter { it.project == project && it.kind == kind }
}
