// Stand-in for the host IDE: the statistics logger keeps each event and prints it as one line.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType
import java.util.concurrent.CopyOnWriteArrayList

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    /** Every event logged so far. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestsCount: Int, permissions: List<Pair<String, String>>,
                            transportType: TransportType, isRemoteDevHost: Boolean) =
      record("onCwmGuestConnected session=$sessionId client=${clientId.value} guests=$guestsCount permissions=$permissions " +
             "transport=$transportType remoteDev=$isRemoteDevHost")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestsCount: Int, durationInMinutes: Int) =
      record("onCwmGuestDisconnected session=$sessionId client=${clientId.value} guests=$guestsCount minutes=$durationInMinutes")

    private fun record(event: String) {
      events += event
      println(event)
    }
  }
}
