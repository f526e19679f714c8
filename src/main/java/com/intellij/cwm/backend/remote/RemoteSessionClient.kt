/*
 * Sends a session's connect and disconnect reports to the lobby as form-encoded HTTP POSTs to the
 * session address followed by the report name, for example .../sessions/s1/connected. Any answer
 * outside 2xx becomes an IOException naming the status and the report.
 */
package com.intellij.cwm.backend.remote

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Reports a session's clients to the session's address on the lobby server. */
class RemoteSessionClient(private val sessionAddress: URI) {
  fun clientConnected(transport: String, installId: String, moniker: String?, subject: String?) =
    post("connected", "transport" to transport, "installId" to installId, "moniker" to moniker, "subject" to subject)

  fun clientDisconnected(transport: String, durationMillis: Long, reason: String, installId: String, moniker: String?, subject: String?) =
    post("disconnected", "transport" to transport, "durationMillis" to durationMillis.toString(), "reason" to reason,
         "installId" to installId, "moniker" to moniker, "subject" to subject)

  /**
   * A null value drops its whole field, so a null moniker leaves "moniker=" out of the body.
   * Values are URL-encoded as UTF-8, but names are sent as they are.
   */
  private fun post(report: String, vararg fields: Pair<String, String?>) {
    val body = fields.mapNotNull { (name, value) -> value?.let { name + "=" + URLEncoder.encode(it, Charsets.UTF_8) } }.joinToString("&")
    val request = HttpRequest.newBuilder(URI("$sessionAddress/$report"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(body))
      .build()
    // The send blocks until the lobby answers, and the response body is discarded because only the
    // status code is checked.
    val status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
    if (status !in 200..299) throw IOException("The lobby answered $status to the $report report")
  }

  companion object {
    /**
     * A single HttpClient is shared by every RemoteSessionClient instance.
     */
    private val httpClient = HttpClient.newHttpClient()
  }
}
