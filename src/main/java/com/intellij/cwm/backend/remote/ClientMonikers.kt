package com.intellij.cwm.backend.remote

import com.jetbrains.codeWithMe.client.RemoteClient

/** The short labels the plugin reports for connected clients. */
object ClientMonikers {
  /**
   * The moniker is the client's name, e.g. "ann".
   */
  fun monikerOf(client: RemoteClient): String = client.name
}
