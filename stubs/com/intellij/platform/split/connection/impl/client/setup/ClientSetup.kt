// Stand-in for the host IDE: what a client told the host when it connected.
package com.intellij.platform.split.connection.impl.client.setup

import com.intellij.platform.split.connection.TransportType

class ClientSetup(private val transportType: TransportType, val installId: String) {
  fun transportType(): TransportType = transportType
}
