package com.intellij.cwm.backend.remote

import java.net.URI

/** A session's address on the lobby server. */
class RemoteSession(private val address: URI) {
  /**
   * Each call gives a new client for the same address.
   */
  fun client(): RemoteSessionClient = RemoteSessionClient(address)
}
