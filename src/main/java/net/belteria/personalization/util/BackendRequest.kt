/*
 * Carries out every personalization backend request. send makes one blocking HttpURLConnection
 * request on the IO dispatcher and returns the answer's text or an error. call decodes that text
 * as a JSON type with backendJson. requestTokens posts form grants to /token and turns the answer
 * into tokens with an absolute expiry. I/O and decoding failures come back as the second half of
 * the pair rather than as exceptions.
 */
package net.belteria.personalization.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError
import net.belteria.common.error.CommonError
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.TokenResultParameters

/** HTTP with JSON to the personalization backend at MainRequestParameters.baseUrl. */
internal val backendJson = Json { ignoreUnknownKeys = true }

private val logger = Logging.logger("PersonalizationLib")

/**
 * A null value is encoded as an empty string, so a null path segment becomes empty rather than the
 * text null.
 */
internal fun encode(value: String?) = URLEncoder.encode(value.orEmpty(), "UTF-8")

/** Form or query text of the pairs whose value is not null. */
internal fun formOf(vararg pairs: Pair<String, Any?>) =
    pairs.filter { it.second != null }.joinToString("&") { "${it.first}=${encode(it.second.toString())}" }

/** Sends one request; the answer's text, or the error of a refused or failed call. */
internal suspend fun send(
    method: String,
    parameters: MainRequestParameters,
    path: String,
    token: String?,
    body: String? = null,
    contentType: String = "application/json"
): Pair<String?, BelteriaError?> = withContext(Dispatchers.IO) {
    // Trimming trailing slashes from baseUrl leaves a single slash where it meets the path, which
    // always starts with one.
    val url = parameters.baseUrl.trimEnd('/') + path
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // Statuses of 400 and above put their text in errorStream, which can be null, hence the
        // safe calls that fall back to an empty text.
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Only 2xx counts as success; a 3xx answer is read from inputStream yet still reported as
        // refused, with its status.
        if (status < 300) {
            Pair(text, null)
        } else {
            logger.error("Backend") { "$method $path: $status $text" }
            Pair(null, PersonalizationError(PersonalizationErrorCodes.RequestRefused.code, "$method $path refused: $status $text", status))
        }
    } catch (e: IOException) {
        logger.error("Backend") { "$method $path: $e" }
        // Only IOException is caught and reported with code -1; other exceptions reach the caller.
        Pair(null, CommonError(-1, e.toString()))
    }
}

/** Sends one request and reads its JSON answer as a T. */
internal suspend inline fun <reified T> call(
    method: String,
    parameters: MainRequestParameters,
    path: String,
    token: String?,
    body: String? = null
): Pair<T?, BelteriaError?> {
    val (text, error) = send(method, parameters, path, token, body)
    // A refused or failed request keeps send's error and skips decoding.
    if (text == null) return Pair(null, error)
    return try {
        // kotlinx decoding errors are IllegalArgumentException subclasses, so a malformed or
        // mismatched answer becomes CommonError -1 instead of an exception.
        Pair(backendJson.decodeFromString<T>(text), null)
    } catch (e: IllegalArgumentException) {
        Pair(null, CommonError(-1, "Unreadable answer to $path: ${e.message}"))
    }
}

/**
 * Mirrors the token endpoint's answer; all three fields are required, so an answer missing one
 * fails to decode.
 */
@Serializable
private class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long
)

/** Posts a grant to the token endpoint; the tokens with their expiry in seconds since 1970. */
internal suspend fun requestTokens(parameters: MainRequestParameters, form: String): Pair<TokenResultParameters?, BelteriaError?> {
    /**
     * No bearer token is sent, and the grant goes as form text instead of JSON.
     */
    val (response, error) = send("POST", parameters, "/token", null, form, "application/x-www-form-urlencoded")
    if (response == null) return Pair(null, error)
    return try {
        val tokens = backendJson.decodeFromString<TokenResponse>(response)
        // expires_in is relative, and adding the current seconds makes it absolute: 3600 received
        // at second 1000 gives 4600.
        Pair(TokenResultParameters(tokens.accessToken, tokens.refreshToken, DateTime().getSecondsSince1970() + tokens.expiresIn), null)
    } catch (e: IllegalArgumentException) {
        Pair(null, CommonError(-1, "Unreadable token answer: ${e.message}"))
    }
}
