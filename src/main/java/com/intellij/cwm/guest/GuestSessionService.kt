/*
 * Tracks one guest's connection to a shared project session. On join it captures the client's
 * active connection, its setup and the remote session client, then on a background coroutine
 * notifies the remote session and records a connected statistics event. When the guest leaves,
 * reportConnectionDuration measures the time since the connect notification and, in a child
 * background job, sends a disconnect notification followed by a disconnected statistics event.
 * initializeJoin must run before reportConnectionDuration, which dereferences the stored
 * connection. Log messages and result labels come from an encoded string table in the companion,
 * which decrypt decodes lazily.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.connection.ConnectionManagerProvider
import com.intellij.cwm.license.JoinLinkSession
import com.intellij.cwm.backend.remote.ClientMonikers
import com.intellij.cwm.backend.remote.RemoteSessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.TerminatedConnectionState
import com.intellij.platform.split.connection.impl.client.setup.ClientSetup
import com.intellij.platform.split.connection.impl.transport.TransportBasedConnection
import com.jetbrains.codeWithMe.client.RemoteClient
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ServerConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance serves one ClientProjectSession. initializeJoin fills the mutable fields below and
 * the reporting methods read them later. scope runs the coroutines that carry out the network
 * notifications.
 */
@Suppress("UnstableApiUsage")
internal class GuestSessionService(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  companion object {
    /**
     * Both tables have 17 slots. The init block fills encryptedStrings once, and decryptedStrings
     * caches each decoded entry under the same index on first use.
     */
    private val encryptedStrings = arrayOfNulls<String>(17)
    private val decryptedStrings = arrayOfNulls<String>(17)

    init {
      // The first call decodes one segment of the given explicit length starting at slot 0 and
      // returns the next free slot. The second call uses that slot as its start, so the two blobs
      // fill consecutive slots.
      val unpacked = unpackStrings("              ", 14, 29, 0)
      unpackStrings("                                                                       \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 ", 'G'.code, 79, unpacked)
    }

    private val LOG = Logger.getInstance(GuestSessionService::class.java)

    /**
     * Reported transport names are the enum's toString form, so renaming a TransportType constant
     * changes what the remote session receives.
     */
    private fun toReportedTransport(type: TransportType) = type.toString()

    // Splits a packed blob into length-prefixed segments and unmasks each one into the string table
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // count is the next slot to write and becomes the return value, while offset walks the blob.
      // Only the first segment's length comes from the caller.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          // Each character is XORed with key combined with one of seven masks chosen by its
          // position mod 7, so characters 0 and 7 share a mask. XOR is its own inverse, so
          // applying the same step again restores the input.
          val mask = when (i % 7) {
            0 -> 31
            1 -> 84
            2 -> 113
            3 -> 65
            4 -> 60
            5 -> 59
            else -> 36
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        // After each segment, the character at offset is read as the next segment's length and
        // skipped. Reaching the blob's end stops the loop and returns the slot count.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a table entry lazily and caches the result
    private fun decrypt(selector: Int, seed: Int, methodKey: Int): String {
      // The table index is the XOR of selector, methodKey and a fixed constant, kept to the low 16
      // bits. Callers pass a matching triple, and an index past slot 16 would throw.
      val index = (selector xor methodKey xor 0xffffc2be.toInt()) and 0xffff
      // Once an entry is decoded and stored, later calls return the cached interned string without
      // decoding again.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first encoded character selects a shift from a 256-entry
        // permutation. Values 0 to 254 are listed, and 255 falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 253
          1 -> 141
          2 -> 175
          3 -> 11
          4 -> 231
          5 -> 60
          6 -> 131
          7 -> 225
          8 -> 97
          9 -> 244
          10 -> 71
          11 -> 28
          12 -> 58
          13 -> 151
          14 -> 112
          15 -> 223
          16 -> 159
          17 -> 205
          18 -> 119
          19 -> 62
          20 -> 250
          21 -> 12
          22 -> 31
          23 -> 121
          24 -> 148
          25 -> 164
          26 -> 162
          27 -> 104
          28 -> 41
          29 -> 154
          30 -> 214
          31 -> 181
          32 -> 185
          33 -> 236
          34 -> 24
          35 -> 242
          36 -> 87
          37 -> 70
          38 -> 86
          39 -> 182
          40 -> 216
          41 -> 176
          42 -> 237
          43 -> 138
          44 -> 108
          45 -> 51
          46 -> 26
          47 -> 195
          48 -> 32
          49 -> 89
          50 -> 233
          51 -> 167
          52 -> 35
          53 -> 110
          54 -> 92
          55 -> 224
          56 -> 84
          57 -> 136
          58 -> 184
          59 -> 43
          60 -> 14
          61 -> 94
          62 -> 209
          63 -> 156
          64 -> 72
          65 -> 135
          66 -> 147
          67 -> 34
          68 -> 101
          69 -> 234
          70 -> 1
          71 -> 232
          72 -> 196
          73 -> 85
          74 -> 173
          75 -> 140
          76 -> 217
          77 -> 183
          78 -> 13
          79 -> 65
          80 -> 144
          81 -> 73
          82 -> 93
          83 -> 221
          84 -> 107
          85 -> 155
          86 -> 98
          87 -> 66
          88 -> 114
          89 -> 157
          90 -> 103
          91 -> 55
          92 -> 3
          93 -> 255
          94 -> 238
          95 -> 179
          96 -> 161
          97 -> 7
          98 -> 77
          99 -> 29
          100 -> 45
          101 -> 49
          102 -> 133
          103 -> 240
          104 -> 145
          105 -> 47
          106 -> 74
          107 -> 99
          108 -> 128
          109 -> 239
          110 -> 118
          111 -> 122
          112 -> 245
          113 -> 206
          114 -> 113
          115 -> 54
          116 -> 53
          117 -> 188
          118 -> 229
          119 -> 0
          120 -> 186
          121 -> 4
          122 -> 207
          123 -> 95
          124 -> 19
          125 -> 194
          126 -> 212
          127 -> 160
          128 -> 193
          129 -> 254
          130 -> 69
          131 -> 125
          132 -> 100
          133 -> 20
          134 -> 226
          135 -> 25
          136 -> 80
          137 -> 2
          138 -> 27
          139 -> 174
          140 -> 5
          141 -> 198
          142 -> 211
          143 -> 197
          144 -> 213
          145 -> 106
          146 -> 247
          147 -> 171
          148 -> 142
          149 -> 202
          150 -> 22
          151 -> 204
          152 -> 192
          153 -> 230
          154 -> 180
          155 -> 152
          156 -> 75
          157 -> 59
          158 -> 33
          159 -> 21
          160 -> 63
          161 -> 137
          162 -> 166
          163 -> 10
          164 -> 251
          165 -> 90
          166 -> 129
          167 -> 246
          168 -> 38
          169 -> 48
          170 -> 64
          171 -> 9
          172 -> 252
          173 -> 189
          174 -> 227
          175 -> 191
          176 -> 123
          177 -> 15
          178 -> 78
          179 -> 168
          180 -> 56
          181 -> 241
          182 -> 18
          183 -> 165
          184 -> 158
          185 -> 177
          186 -> 16
          187 -> 132
          188 -> 42
          189 -> 178
          190 -> 220
          191 -> 210
          192 -> 111
          193 -> 218
          194 -> 81
          195 -> 146
          196 -> 169
          197 -> 243
          198 -> 67
          199 -> 23
          200 -> 126
          201 -> 200
          202 -> 40
          203 -> 117
          204 -> 61
          205 -> 82
          206 -> 172
          207 -> 130
          208 -> 203
          209 -> 215
          210 -> 50
          211 -> 139
          212 -> 44
          213 -> 79
          214 -> 76
          215 -> 248
          216 -> 150
          217 -> 208
          218 -> 235
          219 -> 143
          220 -> 249
          221 -> 88
          222 -> 228
          223 -> 109
          224 -> 199
          225 -> 201
          226 -> 124
          227 -> 46
          228 -> 105
          229 -> 153
          230 -> 91
          231 -> 116
          232 -> 115
          233 -> 30
          234 -> 36
          235 -> 102
          236 -> 68
          237 -> 190
          238 -> 57
          239 -> 127
          240 -> 222
          241 -> 170
          242 -> 219
          243 -> 17
          244 -> 187
          245 -> 37
          246 -> 96
          247 -> 149
          248 -> 52
          249 -> 8
          250 -> 83
          251 -> 120
          252 -> 163
          253 -> 134
          254 -> 6
          else -> 39
        }
        // Two starting keys come from seed XOR methodKey: the low byte for even positions and the
        // next byte for odd positions. Each is reduced by shift and wrapped into 0..255, so a low
        // byte of 10 with shift 20 gives -10, which wraps to 246.
        val mixedSeed = seed xor methodKey
        var evenKey = (mixedSeed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each key is updated after every character it decodes: it is rotated right by three bits
        // within a byte and XORed with the decoded character. A change to one character therefore
        // changes every later one of the same parity. For example, key 1 rotates to 32 before the
        // XOR.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Captured by initializeJoin and reused on disconnect, so the disconnect report describes the
   * connection the guest joined with.
   */
  private var connection: ClientConnection? = null
  private var clientSetup: ClientSetup? = null

  /**
   * Stored at join. reportConnectionDuration skips all disconnect reporting when this is null.
   */
  private var currentSessionId: String? = null
  /**
   * Null when the join link data is not a JoinLinkSession. Both notify methods then log and return
   * without contacting anything.
   */
  private var remoteConnection: RemoteSessionClient? = null
  /**
   * Volatile because the IO coroutine in initializeJoin writes it while reportConnectionDuration
   * may read it on another thread. It starts at construction time and is reset once the connect
   * notification finishes.
   */
  @Volatile
  private var connectionStartTime = System.currentTimeMillis()

  /**
   * clientSetup can be replaced from outside. handleClientDisconnected and logGuestConnected read
   * whatever value is current when they run.
   */
  fun getClientSetup(): ClientSetup? = clientSetup
  fun setClientSetup(clientSetup: ClientSetup?) {
    this.clientSetup = clientSetup
  }
  
  /**
   * Casts the connection manager to ServerConnectionManager, which throws if the project provides
   * another kind, then looks up this client's active connection.
   */
  fun initializeJoin(){
    val connectionManager = ConnectionManagerProvider.getInstance(session.project).connectionManager()
    val connectionGroup = (connectionManager as ServerConnectionManager).clientConnections().forClient(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)

    currentSessionId = joinLinkManager.getCurrentSessionId()
    connection = connectionGroup.activeConnection().connection()
    // connection, clientSetup and currentSessionId are assigned synchronously before the coroutine
    // starts, so the background work and later calls see them.
    clientSetup = connection?.setup()

    val joinLinkData = joinLinkManager.getJoinLinkData()
    remoteConnection = (joinLinkData as? JoinLinkSession)?.remoteSession()?.client()

    // A missing remote session is logged as an error only outside source runs and integration
    // tests.
    if (remoteConnection == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(585842346, -585828286, -585827306))
      }
    }
    // Inside the coroutine the order is: notify first, then restart the clock, then log
    // statistics. As a result, the measured duration excludes the time spent on the connect
    // notification and its retries.
    scope.launch(Dispatchers.IO) {
      handleClientConnected(connectionManager)
      connectionStartTime = System.currentTimeMillis()
      logGuestConnected()
    }
  }
  
  /**
   * Must follow initializeJoin, because connection!! throws otherwise. The result label depends
   * only on whether the connection state is TerminatedConnectionState at call time.
   */
  fun reportConnectionDuration(){
    val connectionManager = ConnectionManagerProvider.getInstance(session.project).connectionManager()
    val connectionState = connection!!.state().value
    val connectionResult = if (connectionState is TerminatedConnectionState) decrypt(1476064626, -1476058109, -1476053041)
    else decrypt(1476064629, -1476057043, -1476053041)

    // Duration runs from the end of the connect notification, or from construction if that
    // coroutine has not finished yet.
    val connectionDurationInMillis = System.currentTimeMillis() - connectionStartTime
    
    // Guest count and user model are read now, on the calling thread, before the background job
    // starts.
    val guestsCount = session.project.service<GuestCountService>().getGuestsCount()
    val rdUserModel = FollowMeManager.getInstance(session.project).getUser(session.clientId)
    
    val internalSessionId = currentSessionId
    if (internalSessionId == null) {
      LOG.error(decrypt(1476064628, -1476049818, -1476053041))
      return
    }
    // Both steps run in order in one child background job: the remote notification first, then the
    // statistics event.
    scope.launchChildBackground {
      handleClientDisconnected(connectionManager as ServerConnectionManager, connectionDurationInMillis, connectionResult)
      logGuestDisconnected(connectionDurationInMillis, guestsCount, rdUserModel, internalSessionId)
    }
  }

  private fun logGuestConnected() {
    try {
      // Any failure while gathering data, including a null session id or null clientSetup hitting
      // the !! operators, is caught below and only logged as a warning.
      val guests = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val clientPermissionModel = CwmSharedPermissionManager.getInstance(session.project)
        .getClientPermissionModel(session)
      // The session id is re-read from the join link manager here rather than taken from
      // currentSessionId.
      val internalSessionId = BackendJoinLinkManager.getInstance(session.project).getCurrentSessionId()!!
      val clientId = session.clientId
      val clientPermissions = clientPermissionModel.toStatisticsData()
      CodeWithMeLifecycleLogger.onCwmGuestConnected(internalSessionId, clientId, guests, clientPermissions,
                                                    clientSetup!!.transportType(), AppMode.isRemoteDevHost())
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(995938397, -995932762, -995945745) + t.message, t)
    }
  }

  private fun logGuestDisconnected(clientConnectionDurationInMillis: Long,
                                            currentGuests: Int,
                                            user: RdUserModel,
                                            sessionId: String) {
    try {
      // Integer division truncates: 125000 ms becomes 125 s and then 2 minutes, and anything under
      // 60000 ms reports 0.
      val clientConnectionDurationInMinutes: Int = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      // The client id is rebuilt from the user model's clientIdValue, not taken from
      // session.clientId.
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), currentGuests, clientConnectionDurationInMinutes)
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-1202100859, 1202105136, 1202104118) + t.message, t)
    }
  }

  /**
   * Queries the connection manager again for the active connection instead of using the stored
   * connection field.
   */
  private suspend fun handleClientConnected(connectionManager: ServerConnectionManager) {
    try {
      val connectionGroup = connectionManager.clientConnections().forClient(session.clientId)
      val clientConnection = connectionGroup.activeConnection().connection()
      val setupInfo = clientConnection.setup()

      if (setupInfo == null) {
        LOG.error(decrypt(4347868, -4354273, -4352661))
        return
      }

      // Moniker and user subject stay null when the connection is not transport based or its
      // remote client is not a RemoteClient. They are still passed on as null.
      val remoteClient = (clientConnection as? TransportBasedConnection)?.transportSession()?.remoteClient() as? RemoteClient
      val connectedClientMoniker: String? = remoteClient?.let { ClientMonikers.monikerOf(it) }
      val connectedUserSubject: String? = remoteClient?.userSubject()

      // The anonymized install id comes from the connection manager's client info for this setup.
      val clientInfo = connectionManager.clientInfo(setupInfo)
      notifyClientConnected(setupInfo.transportType(), clientInfo.anonymizedInstallId(), connectedClientMoniker, connectedUserSubject)
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(4347871, 4347999, -4352661) + t.message, t)
    }
  }

  /**
   * Uses the clientSetup and connection fields captured at join, not a fresh lookup as
   * handleClientConnected does.
   */
  private suspend fun handleClientDisconnected(connectionManager: ServerConnectionManager, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    try {
      val setupInfo = clientSetup

      if (setupInfo == null) {
        LOG.error(decrypt(-993770250, 993782766, 993756750))
        return
      }

      val remoteClient = (connection as? TransportBasedConnection)?.transportSession()?.remoteClient() as? RemoteClient
      val disconnectedClientMoniker: String? = remoteClient?.let { ClientMonikers.monikerOf(it) }
      val disconnectedUserSubject: String? = remoteClient?.userSubject()

      val clientInfo = connectionManager.clientInfo(setupInfo)
      notifyClientDisconnected(
        setupInfo.transportType(),
        clientInfo.anonymizedInstallId(),
        clientConnectionDurationInMillis,
        disconnectedClientMoniker,
        disconnectReason,
        disconnectedUserSubject
      )
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-993770249, 993765060, 993756750) + t.message, t)
    }
  }

  private suspend fun notifyClientConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Without a remote session client, this logs an error outside source runs and integration
    // tests and returns without notifying.
    remoteConnection ?: run {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(-1083313441, 1083319160, 1083322479))
      }
      return
    }
    // The remote call is wrapped in withExponentialRetry with arguments 2.0 and 3.
    withExponentialRetry(2.0, 3) {
      remoteConnection!!.clientConnected(toReportedTransport(transportType), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun notifyClientDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?
  ) {
    remoteConnection ?: run {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(949893010, -949903953, -949881565))
      }
      return
    }
    // Uses the same guard and retry wrapper as the connect notification. The duration is passed
    // here in milliseconds, unlike the statistics event, which uses minutes.
    withExponentialRetry(2.0, 3) {
      remoteConnection!!.clientDisconnected(toReportedTransport(transportType), clientConnectionDurationInMillis,
                                            disconnectReason, clientAnonymizedInstallId,
                                            disconnectedClientMoniker, disconnectedUserSubject)
    }
  }
}
