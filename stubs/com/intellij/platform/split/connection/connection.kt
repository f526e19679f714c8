// Stand-in for the host IDE: transports and the connection manager's supertype.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT, RELAY }

interface ConnectionManager
