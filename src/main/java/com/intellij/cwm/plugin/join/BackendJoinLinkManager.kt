package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Holds the join link data of the project's current session; none before a session starts. */
class BackendJoinLinkManager {
  /**
   * Volatile, so a session set on one thread is seen by reports running on others.
   */
  @Volatile private var joinLinkData: JoinLinkData? = null

  fun getJoinLinkData(): JoinLinkData? = joinLinkData
  fun setJoinLinkData(joinLinkData: JoinLinkData?) {
    this.joinLinkData = joinLinkData
  }

  /**
   * Null before a session starts or after the data is set to null.
   */
  fun getCurrentSessionId(): String? = joinLinkData?.sessionId

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}
