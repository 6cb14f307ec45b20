// Stand-in for the ticketing backends of net.belteria.ticketing (the ticket shop and the EFA
// timetable backend), which cannot be had here: a small in-memory server on com.sun.net.httpserver,
// loopback only, on a free port. The shop's customers, accounts, vouchers and first tickets, its
// catalogues and the EFA catalogue lie beside this file as JSON; orders, tickets and permits live
// in memory.
package net.belteria.ticketing.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class TicketingBackends(private val dir: File = File("stubs/net/belteria/ticketing/standin")) : AutoCloseable {
    @Serializable
    data class Ticket(val id: Long, val userId: Long, val productEfaId: String, val childEfaId: String, val validFrom: String,
                      val validUntil: String, val subscription: Boolean = false, val credit: Int = 0, val cancelled: Boolean = false)
    @Serializable
    data class OrderItem(val productEfaId: String, val childEfaId: String, val options: Map<String, String?> = emptyMap())
    @Serializable
    data class Order(val id: Long = 0, val userId: Long = 0, val items: List<OrderItem>, val voucherCode: String? = null,
                     val total: Long = 0, val status: String = "created", val ticketIds: List<Long> = emptyList())
    @Serializable
    data class CiBoStop(val stop: String, val time: String)
    @Serializable
    data class CiBoOrder(val checkIn: CiBoStop, val checkOut: CiBoStop)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val shopData = json.parseToJsonElement(File(dir, "shop.json").readText()).jsonObject
    private val customers = shopData.getValue("customers").jsonArray.map { it.jsonPrimitive.content }
    /** User id by token. */
    private val accounts = shopData.getValue("accounts").jsonArray.associate { it.jsonObject.let { a -> a.getValue("token").jsonPrimitive.content to a.getValue("userId").jsonPrimitive.long } }
    private val vouchers = shopData.getValue("vouchers").jsonArray.associateBy { it.jsonObject.getValue("code").jsonPrimitive.content }
    /** Each child product of the shop's and the EFA side's catalogues with its parent. */
    private val catalogue = listOf("shop-products.json", "efa-products.json").flatMap { json.parseToJsonElement(File(dir, it).readText()).jsonArray }.flatMap { p ->
        p.jsonObject["ProductChild"]?.jsonArray.orEmpty().map { it.jsonObject.getValue("EfaId").jsonPrimitive.content to (p.jsonObject to it.jsonObject) }
    }.toMap()
    private val tickets = json.decodeFromJsonElement(ListSerializer(Ticket.serializer()), shopData.getValue("tickets")).associateBy { it.id }.toMutableMap()
    private val orders = mutableMapOf<Long, Order>()
    private val permits = mutableMapOf<Long, Pair<Long, ByteArray>>()
    private var lastId = tickets.keys.max()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val shopUrl get() = "http://127.0.0.1:${server.address.port}/shop/"
    val efaUrl get() = "http://127.0.0.1:${server.address.port}/efa/"

    init {
        server.createContext("/shop/") { respond(it) { shop(it, it.requestMethod + " " + it.requestURI.path.removePrefix("/shop/")) } }
        server.createContext("/efa/") { respond(it) { efa(it.requestMethod + " " + it.requestURI.path.removePrefix("/efa/")) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, answer: () -> Pair<Int, String>) {
        val (code, text) = synchronized(this) { runCatching(answer).getOrElse { 400 to "bad request: ${it.message}" } }
        val body = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun efa(call: String): Pair<Int, String> = when (call) {
        "GET products/trip" -> 200 to File(dir, "efa-products.json").readText()
        else -> 404 to "no such endpoint: $call"
    }

    /** The shop serves its customers only; a token, when sent, must be an account's; user calls need one. */
    private fun shop(exchange: HttpExchange, call: String): Pair<Int, String> {
        if (exchange.requestHeaders.getFirst("Customer-Key") !in customers) return 403 to "unknown customer"
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        // This 401 comes without a WWW-Authenticate header, and so does the one given further on
        // to a call that needs a user but carries no token. HTTP requires that header with every
        // 401 response.
        val user = authorization?.let { accounts[it.removePrefix("Bearer ")] ?: return 401 to "invalid token" }
        val query = exchange.requestURI.rawQuery?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }.orEmpty()
        val body = exchange.requestBody.readBytes()
        val path = call.split("/")
        when {
            call == "GET products/direct" -> return 200 to File(dir, "shop-products.json").readText()
            call == "GET products/external" -> return 200 to File(dir, "shop-external-products.json").readText()
            path[0] == "GET vouchers" -> return vouchers[path[1]]?.let { 200 to it.toString() } ?: (404 to "unknown voucher ${path[1]}")
        }
        if (user == null) return 401 to "login required"
        val ticket = path.getOrNull(1)?.toLongOrNull()?.let { tickets[it] }?.takeIf { it.userId == user }
        return when {
            call == "POST orders" -> order(user, json.decodeFromString(Order.serializer(), body.decodeToString()))
            call == "POST orders/result" -> complete(user, json.parseToJsonElement(body.decodeToString()).jsonObject)
            call == "POST cibo-orders" -> ciBo(user, json.decodeFromString(CiBoOrder.serializer(), body.decodeToString()))
            call == "GET tickets" -> 200 to json.encodeToString(ListSerializer(Ticket.serializer()), tickets(user, query))
            call == "POST permits" -> (++lastId).let { permits[it] = user to body; 200 to """{"id": $it, "bytes": ${body.size}}""" }
            path[0] != "GET tickets" && path[0] != "POST tickets" -> 404 to "no such endpoint: $call"
            ticket == null -> 404 to "no ticket ${path[1]}"
            call.endsWith("/barcode") -> 200 to """{"ticketId": ${ticket.id}, "barcode": "${barcode(ticket)}"}"""
            call.endsWith("/cancel") && !ticket.subscription -> 409 to "ticket ${ticket.id} is no subscription"
            call.endsWith("/cancel") -> 200 to json.encodeToString(Ticket.serializer(), ticket.copy(cancelled = true).also { tickets[it.id] = it })
            else -> 404 to "no such endpoint: $call"
        }
    }

    private fun price(item: OrderItem) = catalogue[item.childEfaId]?.takeIf { it.first.getValue("EfaId").jsonPrimitive.content == item.productEfaId }
        ?.second?.getValue("Price")?.jsonPrimitive?.long ?: throw IllegalArgumentException("unknown product ${item.productEfaId}/${item.childEfaId}")

    private fun order(user: Long, request: Order): Pair<Int, String> {
        if (request.items.isEmpty()) return 422 to "empty order"
        val percent = request.voucherCode?.let { vouchers[it]?.jsonObject?.getValue("percent")?.jsonPrimitive?.int ?: return 404 to "unknown voucher $it" } ?: 0
        val sum = request.items.sumOf(::price)
        val order = request.copy(id = ++lastId, userId = user, total = sum - sum * percent / 100)
        orders[order.id] = order
        return 200 to json.encodeToString(Order.serializer(), order)
    }

    /** Completes an order after its payment ({"orderId": ..., "paid": ...}): a paid one issues its tickets. */
    private fun complete(user: Long, payload: JsonObject): Pair<Int, String> {
        val order = orders[payload.getValue("orderId").jsonPrimitive.long]?.takeIf { it.userId == user } ?: return 404 to "unknown order"
        if (order.status != "created") return 409 to "order ${order.id} is ${order.status}"
        val done = if (!payload.getValue("paid").jsonPrimitive.boolean) order.copy(status = "failed") else {
            val now = Instant.now()
            order.copy(status = "completed", ticketIds = order.items.map { item ->
                val product = catalogue.getValue(item.childEfaId).first
                val hours = product["ValidityHours"]?.jsonPrimitive?.long ?: 24
                issue(user, item.productEfaId, item.childEfaId, now, now.plus(Duration.ofHours(hours)), product["Subscription"]?.jsonPrimitive?.boolean ?: false,
                    product["TotalCredit"]?.jsonPrimitive?.int?.takeIf { it > 1 } ?: 0)
            })
        }
        orders[order.id] = done
        return 200 to json.encodeToString(Order.serializer(), done)
    }

    private fun issue(user: Long, product: String, child: String, from: Instant, until: Instant, subscription: Boolean = false, credit: Int = 0) =
        Ticket(++lastId, user, product, child, from.toString(), until.toString(), subscription, credit).also { tickets[it.id] = it }.id

    /** A check-in/check-out ride: a single ride's ticket for the time between, at the single ride's adult price. */
    private fun ciBo(user: Long, order: CiBoOrder): Pair<Int, String> {
        val checkIn = OffsetDateTime.parse(order.checkIn.time).toInstant()
        val checkOut = OffsetDateTime.parse(order.checkOut.time).toInstant()
        if (!checkOut.isAfter(checkIn)) return 422 to "check-out is not after check-in"
        val item = OrderItem("single", "single-adult", mapOf("from" to order.checkIn.stop, "to" to order.checkOut.stop))
        val done = Order(++lastId, user, listOf(item), null, price(item), "completed", listOf(issue(user, "single", "single-adult", checkIn, checkOut)))
        orders[done.id] = done
        return 200 to json.encodeToString(Order.serializer(), done)
    }

    /**
     * The user's tickets by start, starting in [from, to) when given, paged by index and max; the masks
     * choose by time (1 valid now, 2 not yet valid, 4 expired) and kind (1 single, 2 subscription, 4 credit).
     */
    private fun tickets(user: Long, query: Map<String, String>): List<Ticket> {
        val now = Instant.now()
        val timeMask = query["timeFilter"]?.toInt() ?: 7
        val kindMask = query["ticketFilter"]?.toInt() ?: 7
        return tickets.values.filter { t ->
            val from = Instant.parse(t.validFrom)
            val until = Instant.parse(t.validUntil)
            val time = if (now < from) 2 else if (now < until) 1 else 4
            val kind = if (t.subscription) 2 else if (t.credit > 0) 4 else 1
            t.userId == user && time and timeMask != 0 && kind and kindMask != 0 &&
                query["from"]?.let { !from.isBefore(OffsetDateTime.parse(it).toInstant()) } != false &&
                query["to"]?.let { from.isBefore(OffsetDateTime.parse(it).toInstant()) } != false
        }.sortedBy { Instant.parse(it.validFrom) }.drop(query["index"]?.toInt() ?: 0).take(query["max"]?.toInt() ?: Int.MAX_VALUE)
    }

    /** The barcode of a ticket: the hex SHA-256 of what it grants. */
    private fun barcode(t: Ticket) = MessageDigest.getInstance("SHA-256").digest("${t.id}|${t.userId}|${t.childEfaId}|${t.validFrom}|${t.validUntil}".toByteArray())
        .joinToString("") { "%02x".format(it) }
}
