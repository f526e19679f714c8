package com.intellij.cwm.license

import com.intellij.cwm.backend.remote.RemoteSession
import com.intellij.cwm.plugin.join.JoinLinkData

/** Join link data of a session made on the lobby server. */
class JoinLinkSession(override val sessionId: String, private val remoteSession: RemoteSession) : JoinLinkData {
  /**
   * The lobby session that this link's client reports go to.
   */
  fun remoteSession(): RemoteSession = remoteSession
}
