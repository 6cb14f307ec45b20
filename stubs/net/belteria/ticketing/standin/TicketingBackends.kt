// Stand-in for the ticketing backends of net.belteria.ticketing (the ticket shop and the EFA
// timetable backend), which cannot be had here: a small in-memory server on com.sun.net.httpserver,
// loopback only, on a free port. The shop's customers, accounts and catalogue, and the EFA
// catalogue, lie beside this file as JSON.
package net.belteria.ticketing.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class TicketingBackends(private val dir: File = File("stubs/net/belteria/ticketing/standin")) : AutoCloseable {
    private val shopData = Json.parseToJsonElement(File(dir, "shop.json").readText()).jsonObject
    private val customers = shopData.getValue("customers").jsonArray.map { it.jsonPrimitive.content }
    /** User id by token. */
    private val accounts = shopData.getValue("accounts").jsonArray.associate { it.jsonObject.let { a -> a.getValue("token").jsonPrimitive.content to a.getValue("userId").jsonPrimitive.long } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val shopUrl get() = "http://127.0.0.1:${server.address.port}/shop/"
    val efaUrl get() = "http://127.0.0.1:${server.address.port}/efa/"

    init {
        server.createContext("/shop/") { respond(it, shop(it, it.requestMethod + " " + it.requestURI.path.removePrefix("/shop/"))) }
        server.createContext("/efa/") { respond(it, efa(it.requestMethod + " " + it.requestURI.path.removePrefix("/efa/"))) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, answer: Pair<Int, String>) {
        val body = answer.second.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun efa(call: String): Pair<Int, String> = when (call) {
        "GET products/trip" -> 200 to File(dir, "efa-products.json").readText()
        else -> 404 to "no such endpoint: $call"
    }

    /** The shop serves its customers only; a token, when sent, must be an account's. */
    private fun shop(exchange: HttpExchange, call: String): Pair<Int, String> {
        if (exchange.requestHeaders.getFirst("Customer-Key") !in customers) return 403 to "unknown customer"
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val user = authorization?.let { accounts[it.removePrefix("Bearer ")] ?: return 401 to "invalid token" }
        return when (call) {
            "GET products/direct" -> 200 to File(dir, "shop-products.json").readText()
            else -> 404 to "no such endpoint: $call (user $user)"
        }
    }
}
