package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * New guests always get READ_ONLY.
 */
enum class AccessLevel { READ_ONLY }

/** What a client may do in the shared project. */
class ClientPermissionModel(val accessLevel: AccessLevel)

/** Keeps each client's permissions; a new guest gets read-only access. */
class CwmSharedPermissionManager {
  private val models = ConcurrentHashMap<ClientId, ClientPermissionModel>()

  /**
   * Keyed by client id: the first ask fixes a client's model, and later sessions of that id get
   * the same one.
   */
  fun getClientPermissionModel(session: ClientProjectSession): ClientPermissionModel =
    models.computeIfAbsent(session.clientId) { ClientPermissionModel(AccessLevel.READ_ONLY) }

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}

/** The name/value pairs a statistics event carries for these permissions. */
fun ClientPermissionModel.toStatisticsData(): List<Pair<String, String>> = listOf("accessLevel" to accessLevel.name)
