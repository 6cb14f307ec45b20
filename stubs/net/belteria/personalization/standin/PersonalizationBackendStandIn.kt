// Stand-in for the personalization backend (a server that cannot be had here); see the class comment.
package net.belteria.personalization.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.TicketEntitlement
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.enums.Status
import net.belteria.personalization.http.requests.payment.PairingKey

/**
 * STAND-IN for the personalization backend (the real server cannot be had here). An in-memory
 * HTTP server on loopback (a free port; see [baseUrl]) that loads its accounts from
 * personalization-accounts.json beside this file. It serves an authorize page (right credentials
 * and a PKCE S256 challenge give a one-time code), the token endpoint (code, verifier and client
 * checked; refresh) and, per logged-in user, profile, payment, entitlements and trips.
 */
class PersonalizationBackendStandIn(
    accountsFile: File = File("stubs/net/belteria/personalization/standin/personalization-accounts.json"),
    /** Lifetime of the access tokens it issues from now on. */
    var tokenLifetimeSeconds: Long = 3600
) : AutoCloseable {

    @Serializable
    private class Data(val providers: List<UserPaymentProvider>, val accounts: MutableList<Account>)

    @Serializable
    private class Account(
        var password: String,
        var profile: UserProfile,
        val paymentInfos: MutableList<PaymentData> = mutableListOf(),
        val entitlements: List<TicketEntitlement> = emptyList(),
        val trips: MutableList<BookingOnDemandTrip> = mutableListOf()
    ) {
        @Transient var securityAnswer: String? = null
        @Transient var favour = PaymentMethod.Unspecified
        @Transient var pendingUpdate: PaymentUpdateResponse? = null
        @Transient val pairings = mutableListOf<Pair<PairingKey, PaymentAgreement>>()
        @Transient var deactivated = false
    }

    private class Grant(val account: Account, val client: String, val redirectUri: String, val challenge: String)
    private class Session(val account: Account, val client: String, val expiresAt: Long)
    private class Refused(val status: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }
    private val data = json.decodeFromString<Data>(accountsFile.readText())
    private val codes = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private var counter = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        val body = try {
            route(exchange)
        } catch (e: Refused) {
            // Refusals go out as plain text, and so do the OAuth errors of the token endpoint.
            // OAuth 2.0 instead has the token endpoint answer with a JSON object whose error
            // member carries codes such as invalid_grant or invalid_client.
            status = e.status; type = "text/plain"; e.message
        } catch (e: IllegalArgumentException) {
            status = 400; type = "text/plain"; e.message
        }
        if (status == 302) exchange.responseHeaders.add("Location", body)
        val bytes = if (status == 302 || body == null) null else body.toByteArray()
        if (body != null && body.startsWith("<")) type = "text/html"
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(if (status == 200 && bytes == null) 204 else status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.use { out -> out.write(it) } }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): String? {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = form(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.readBytes().decodeToString()
        if (path == "/authorize") return authorize(method, form(text) + query)
        if (path == "/token" && method == "POST") return token(form(text))

        val session = accessTokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        // This 401 comes with no WWW-Authenticate header. Under Bearer-token use of OAuth 2.0, a
        // resource server that refuses a missing or unusable access token must send that header,
        // naming the Bearer scheme and the error.
        if (session == null || session.expiresAt <= now()) throw Refused(401, "invalid or expired token")
        val a = session.account
        val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        fun field(name: String) = json.parseToJsonElement(text).jsonObject[name]?.jsonPrimitive?.contentOrNull
        return when ("$method ${segments.first()}/${segments.getOrNull(1).orEmpty()}") {
            "GET profile/" -> ok(a.profile)
            "PUT profile/${a.profile.id}" -> {
                a.profile = json.decodeFromString<UserProfile>(text).copy(id = a.profile.id, userName = a.profile.userName, properties = a.profile.properties)
                null
            }
            "POST profile/delete" -> {
                if (field("name") != a.profile.userName || field("password") != a.password) throw Refused(403, "wrong name or password")
                data.accounts.remove(a)
                endSessions(a)
                ok(DeleteUserProfileResponse(true))
            }
            "POST profile/password" -> {
                val change = json.decodeFromString<ChangePasswordData>(text)
                if (change.oldPassword != a.password) throw Refused(403, "wrong password")
                a.password = change.newPassword
                ok(ChangePasswordDataResult(true))
            }
            "POST profile/username" -> {
                val change = json.decodeFromString<ChangeUserNameData>(text)
                if (change.password != a.password) throw Refused(403, "wrong password")
                if (data.accounts.any { it !== a && it.profile.userName == change.newUserName }) throw Refused(409, "user name taken")
                a.profile = a.profile.copy(userName = change.newUserName)
                ok(ChangeUserNameResult(change.newUserName))
            }
            "PUT profile/properties" -> {
                val id = segments.getOrNull(2)
                if (a.profile.properties.none { it.id == id } || segments.getOrNull(3) != "security-question") throw Refused(404, "no property $id")
                val change = json.decodeFromString<ChangeSecurityQuestionParameter>(text)
                a.profile = a.profile.copy(properties = a.profile.properties.map { if (it.id == id) it.copy(value = change.question) else it })
                a.securityAnswer = change.answer
                null
            }
            "POST customer/deactivate" -> {
                if (json.decodeFromString<DeactivationData>(text).password != a.password) throw Refused(403, "wrong password")
                a.deactivated = true
                endSessions(a)
                ok(DeactivationResult(Status.Deactivated, DateTime()))
            }
            "GET customer/payment-infos" -> ok(AllPaymentInfoResult(a.favour, a.paymentInfos))
            "POST customer/favour-paymethod" -> {
                val wanted = json.decodeFromString<FavourPaymethodData>(text).paymentMethod
                if (a.paymentInfos.none { it.paymentMethod == wanted }) throw Refused(422, "no payment info for $wanted")
                a.favour = wanted
                ok(FavourPaymethodResult(wanted, Status.Active))
            }
            "GET payment/providers" -> ok(data.providers)
            "GET payment/active" -> ok(a.paymentInfos.firstOrNull { it.status == Status.Active } ?: throw Refused(404, "no active payment data"))
            "POST payment/update" -> {
                if (segments.getOrNull(2) == "confirm") confirm(a, field("userId"), field("providerName"))
                else {
                    val provider = field("providerName")
                    if (data.providers.none { it.name == provider }) throw Refused(404, "unknown provider $provider")
                    a.pendingUpdate = PaymentUpdateResponse("pu-${++counter}", provider!!, Status.Pending)
                    ok(a.pendingUpdate)
                }
            }
            "GET payment/agreements" ->
                ok(a.pairings.firstOrNull { it.first.pairingId == segments.getOrNull(2) }?.second ?: throw Refused(404, "no agreement"))
            "GET payment/pairing-keys" -> ok(a.pairings.map { it.first })
            "GET entitlements/" -> ok(a.entitlements
                .filter { e -> query["usage"].let { it == null || it.toInt() == e.usage } && query["id"].let { it == null || it == e.id } }
                .map { if (query["document"] == "true") it else it.copy(document = null) })
            "GET bod-trips/" -> {
                val from = query["minDateTime"]?.let { DateTime.fromISO8601(it).epochMillis } ?: Long.MIN_VALUE
                ok(a.trips.filter { it.departure.epochMillis >= from }.sortedBy { it.departure.epochMillis })
            }
            "POST bod-trips/" -> {
                val trip = json.decodeFromString<BookingOnDemandTrip>(text).copy(bookingId = "bod-${++counter}")
                a.trips += trip
                ok(trip)
            }
            "DELETE bod-trips/${segments.getOrNull(1)}" ->
                if (a.trips.removeIf { it.bookingId == segments[1] }) null else throw Refused(404, "no trip ${segments[1]}")
            else -> throw Refused(404, "no route $method $path")
        }
    }

    private fun confirm(a: Account, userId: String?, providerName: String?): String {
        val pending = a.pendingUpdate
        if (pending == null || pending.userId != userId || pending.providerName != providerName) throw Refused(409, "no such pending update")
        val provider = data.providers.first { it.name == providerName }
        a.paymentInfos.replaceAll { if (it.status == Status.Active) it.copy(status = Status.Inactive) else it }
        val payment = PaymentData(provider.name, provider.paymentMethod, "****" + (1000 + counter), Status.Active)
        a.paymentInfos += payment
        a.pendingUpdate = null
        val pairingId = "pair-${++counter}"
        a.pairings += PairingKey(pairingId, provider.name, UUID.randomUUID().toString()) to
            PaymentAgreement(pairingId, provider.name, "MANDATE-$userId", Status.Active)
        return ok(PaymentUpdateConfirmResponse(Status.Active, payment, pairingId))
    }

    /** GET: the login page; POST with right credentials: redirect to the client with a one-time code. */
    private fun authorize(method: String, f: Map<String, String>): String {
        val redirectUri = f["redirect_uri"] ?: throw Refused(400, "redirect_uri missing")
        val challenge = f["code_challenge"]
        // A missing or non-S256 challenge gets a 400 answer here. OAuth 2.0 with PKCE instead
        // reports it to the client as an authorization error response, with error=invalid_request
        // sent back by redirect to the redirect_uri.
        if (challenge == null || f["code_challenge_method"] != "S256") throw Refused(400, "PKCE S256 challenge required")
        if (method == "GET") {
            val hidden = f.filterKeys { it != "username" && it != "password" }.entries
                .joinToString("") { "<input type=\"hidden\" name=\"${it.key}\" value=\"${it.value}\">" }
            return "<html><body><form method=\"post\" action=\"/authorize\">$hidden" +
                "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>"
        }
        val account = data.accounts.firstOrNull { it.profile.userName == f["username"] && it.password == f["password"] && !it.deactivated }
            ?: throw Refused(401, "wrong user name or password")
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(account, f["client_id"].orEmpty(), redirectUri, challenge)
        // The redirect carries only the code. A state sent by the client passes through the form's
        // hidden fields but is not added back, whereas OAuth 2.0 returns it unchanged beside the
        // code. The code also stays valid until it is used or the server stops, where the standard
        // has it expire shortly after issue.
        throw Refused(302, "$redirectUri?code=$code")
    }

    private fun token(f: Map<String, String>): String {
        val client = f["client_id"].orEmpty()
        val account = when (f["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(f["code"]) ?: throw Refused(400, "invalid_grant: unknown or used code")
                val verifier = f["code_verifier"].orEmpty()
                val s256 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (grant.client != client || grant.redirectUri != f["redirect_uri"]) throw Refused(400, "invalid_client")
                if (s256 != grant.challenge) throw Refused(400, "invalid_grant: code verifier does not match")
                grant.account
            }
            "refresh_token" -> {
                val session = refreshTokens.remove(f["refresh_token"]) ?: throw Refused(400, "invalid_grant: unknown refresh token")
                if (session.client != client) throw Refused(400, "invalid_client")
                session.account
            }
            else -> throw Refused(400, "unsupported_grant_type")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Session(account, client, now() + tokenLifetimeSeconds)
        refreshTokens[refresh] = Session(account, client, Long.MAX_VALUE)
        // This token response has no token_type member, and no Cache-Control: no-store header is
        // added. OAuth 2.0 requires both in a successful token response.
        return """{"access_token":"$access","refresh_token":"$refresh","expires_in":$tokenLifetimeSeconds}"""
    }

    private fun endSessions(a: Account) {
        accessTokens.values.removeIf { it.account === a }
        refreshTokens.values.removeIf { it.account === a }
    }

    private fun now() = DateTime().getSecondsSince1970()

    private inline fun <reified T> ok(value: T): String = json.encodeToString(value)

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
