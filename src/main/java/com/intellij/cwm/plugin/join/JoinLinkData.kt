package com.intellij.cwm.plugin.join

/** What a join link stands for: at least the session it joins. */
interface JoinLinkData {
  /**
   * What getCurrentSessionId gives for the current link.
   */
  val sessionId: String
}
