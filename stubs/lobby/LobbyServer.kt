// Stand-in for the lobby server: an HTTP server on 127.0.0.1 that keeps and prints each session report
// it gets, and answers 500 to as many of the next reports as it was told to fail.
package lobby

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class LobbyServer : AutoCloseable {
  data class Report(val path: String, val fields: Map<String, String>)

  /** Every report answered 200 so far. */
  val reports: MutableList<Report> = CopyOnWriteArrayList()
  private val failures = AtomicInteger()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  init {
    server.createContext("/") { exchange ->
      val body = exchange.requestBody.readBytes().decodeToString()
      val status = if (failures.getAndUpdate { maxOf(it - 1, 0) } > 0) 500 else {
        val fields = body.split('&').filter { it.isNotEmpty() }.associate { field ->
          field.substringBefore('=') to URLDecoder.decode(field.substringAfter('='), Charsets.UTF_8)
        }
        reports += Report(exchange.requestURI.path, fields).also { println("lobby got $it") }
        200
      }
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    }
    server.start()
  }

  /** The address of the session [sessionId] on this server. */
  fun sessionAddress(sessionId: String): URI = URI("http://127.0.0.1:${server.address.port}/sessions/$sessionId")

  /** Answers 500 to the next [count] reports. */
  fun failNext(count: Int) = failures.set(count)

  override fun close() = server.stop(0)
}
