/*
 * Makes one blocking HTTP exchange per request call, returns the body as UTF-8 text and turns
 * every failure into a TicketingException. The token supplier is asked on each call, so a token
 * that appears later is sent from then on, and no Authorization header goes out while the supplier
 * returns null.
 */
package net.belteria.ticketing.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.belteria.common.logger.Logging
import net.belteria.ticketing.TicketingException

/** Calls one backend: paths resolve against [baseUrl]; each call carries the customer key and the [token] while there is one. */
internal class HttpClient(private val baseUrl: String, private val customerKey: String, private val token: () -> String?) {
    private val log = Logging.logger("ticketing")

    fun request(path: String, method: String = "GET", body: ByteArray? = null, contentType: String = "application/json"): String {
        // Paths resolve as relative URLs: a base ending in "/api/" with path "tickets" gives
        // ".../api/tickets". Without the trailing slash, the last segment of the base is replaced,
        // and a path starting with "/" replaces the whole path.
        val url = URL(URL(baseUrl), path)
        log.debug("http") { "$method $url" }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Customer-Key", customerKey)
            token()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Reading the status sends the request. For status 400 and up the error stream is
            // read, giving an empty text when it is absent, and the call throws with that status
            // and text.
            val code = connection.responseCode
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            if (code >= 400) {
                log.error("http") { "$method $url: $code $text" }
                throw TicketingException(code, text)
            }
            return text
        } catch (e: IOException) {
            log.error("http") { "$method $url: $e" }
            throw TicketingException(0, "$url: $e")
        } finally {
            connection.disconnect()
        }
    }
}
