/*
 * Counts a project's guests by asking the session manager for its GUEST sessions on every call, so
 * nothing is cached.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

/** How many guest sessions the project has. */
class GuestCountService(private val project: Project) {
  fun getGuestsCount(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}
