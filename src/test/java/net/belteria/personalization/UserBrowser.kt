/*
 * Fetches the authorize page with an S256 code challenge and checks that it holds a login form. It
 * then posts the same query parameters plus the credentials and reads the code from the redirect's
 * Location header. The caller keeps the verifier for the token exchange.
 */
package net.belteria.personalization

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/** Plays the user's browser at the backend's authorize page: returns a one-time code and its PKCE verifier. */
object UserBrowser {
    fun authorize(baseUrl: String, client: String, redirectUri: String, user: String, password: String): Pair<String, String> {
        // Two UUIDs give a 72-character verifier of hex digits and hyphens.
        val verifier = UUID.randomUUID().toString() + UUID.randomUUID()
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        fun form(vararg pairs: Pair<String, String>) = pairs.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val request = form("client_id" to client, "redirect_uri" to redirectUri, "code_challenge" to challenge, "code_challenge_method" to "S256")
        val page = URL("$baseUrl/authorize?$request").openStream().use { it.readBytes().decodeToString() }
        check("<form" in page) { "no login page" }
        val connection = URL("$baseUrl/authorize").openConnection() as HttpURLConnection
        // Redirects stay off so that the 302 and its Location header can be read.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("$request&${form("username" to user, "password" to password)}".toByteArray()) }
        check(connection.responseCode == 302) { "login refused: ${connection.responseCode}" }
        // Everything after code= is taken, so the code must be the last parameter in the Location.
        return connection.getHeaderField("Location").substringAfter("code=") to verifier
    }
}
