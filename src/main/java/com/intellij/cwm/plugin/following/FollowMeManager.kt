/*
 * Hands out one RdUserModel per ClientId. The model is built on the first ask from the client id's
 * value, and the same object is returned afterwards.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

/** Keeps one user model per client of the project. */
class FollowMeManager {
  private val users = ConcurrentHashMap<ClientId, RdUserModel>()

  /**
   * computeIfAbsent is atomic on a ConcurrentHashMap, so two first asks at the same time still
   * share one model.
   */
  fun getUser(clientId: ClientId): RdUserModel = users.computeIfAbsent(clientId) { RdUserModel(RdUserId(it.value)) }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
