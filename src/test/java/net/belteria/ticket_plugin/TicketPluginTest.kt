/*
 * Exercises the ticketing plugin from the Dart side under Robolectric, against local ticketing
 * backends. DartSide sends method calls and returns their immediate reply. Results of asynchronous
 * work arrive as events per call name, each a map with either json or a code and message. Each
 * test starts with init, which builds a new ticket manager; shop calls need a login, and
 * favourites and saved external products persist across re-inits. Product lists may first yield a
 * refused blueprint event, which outcome skips.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package net.belteria.ticket_plugin

import android.app.Activity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.common.logger.Logging
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.data.SavedProduct
import net.belteria.ticketing.data.ShoppingCart
import net.belteria.ticketing.data.ShoppingCartItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults
import net.belteria.ticketing.standin.TicketingBackends
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketPluginTest {
    private val backends = TicketingBackends()
    /**
     * DartSide is given an activity that Robolectric has taken through setup.
     */
    private val dart = DartSide(Robolectric.buildActivity(Activity::class.java).setup().get())

    @After
    fun stop() = backends.close()

    /** The next event of [call] that is not a refused blueprint. */
    private fun outcome(call: String): Map<*, *> = dart.event(call).let { if (it["message"].toString().startsWith("blueprint")) outcome(call) else it }

    /**
     * Decodes the json of the first non-blueprint event as a product list with the ticketing
     * parser; update is passed as updateProductList.
     */
    private fun products(call: String, update: Boolean = false): List<Product> {
        dart.call(call, mapOf("updateProductList" to update))
        val event = outcome(call)
        return jsonTicketingParserEncodingDefaults.decodeFromString(ListSerializer(Product.serializer()), event["json"] as String)
    }

    /**
     * Unlike products, this takes the very next event without skipping blueprints and returns its
     * json, an array of fault strings.
     */
    private fun faults(call: String, arguments: Map<String, Any>): String {
        dart.call(call, arguments)
        return dart.event(call)["json"] as String
    }

    @Test
    fun initCreatesTheManagerAndLogsInTheChosenLanguage() {
        // Before init, a call replies with an empty string and queues no event.
        assertEquals("", dart.call("directProducts", mapOf("updateProductList" to false)))
        assertEquals(emptyList<Any>(), dart.pending())

        assertEquals("", dart.init(backends))
        // The manager is kept to show that the second init below replaces it.
        val manager = dart.plugin.flutterTicketManager
        assertEquals("", dart.call("setConsoleLoggingEnabled", mapOf("isDebugMode" to true)))
        assertTrue(Logging.consoleLoggingEnabled)
        assertEquals("", dart.call("setLanguage", mapOf("languageCode" to "en")))
        assertEquals("One ride", products("directProducts").first().description)
        dart.listenAgain()
        assertEquals("", dart.call("setLanguage", mapOf("languageCode" to "de")))
        assertEquals("Eine Fahrt", products("directProducts").first().description)
        assertTrue((dart.call("getLogFilePaths") as List<*>).any { (it as String).endsWith("ticketing.log") })

        dart.init(backends)
        assertNotSame(manager, dart.plugin.flutterTicketManager)
    }

    @Test
    fun productListsComeFromShopAndEfaAndRefuseBlueprintsWithoutStart() {
        dart.init(backends)
        // Asking for an update first yields a 422 event whose message names ProductValidFrom, and
        // only the next event carries the list.
        dart.call("directProducts", mapOf("updateProductList" to true))
        val refused = dart.event("directProducts")
        assertEquals(422, refused["code"])
        assertTrue(refused["message"].toString(), refused["message"].toString().contains("ProductValidFrom"))
        val direct = jsonTicketingParserEncodingDefaults.decodeFromString(ListSerializer(Product.serializer()), dart.event("directProducts")["json"] as String)
        // sorted; the summer ticket has expired
        assertEquals(listOf("single", "4er", "month"), direct.map { it.efaId })
        assertEquals(160L, direct[0].fromPrice?.amount)
        assertEquals("Mehrfahrten", direct[1].productCategory?.name)
        val trip = products("tripResultsProducts")
        // Trip result products carry the Source_FromJP source.
        assertEquals(listOf("trip-single" to Product.Source_FromJP), trip.map { it.efaId to it.source })

        // customProperties is set after copy, so the JSON round trip has to keep it; it is
        // asserted on its own as well as through equality of the whole product.
        val product = direct[2].copy(selectedChild = direct[2].childProducts[0])
        product.customProperties = JsonObject(mapOf("note" to JsonPrimitive("x")))
        val read = Product.fromJson(product.toJson())
        assertEquals(product, read)
        assertEquals(product.customProperties, read.customProperties)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun validationReportsEachFaultAndPurchasabilityFollowsFormAndSource() {
        dart.init(backends)
        val (single, multi, month) = products("directProducts")
        val trip = products("tripResultsProducts").single()
        // Each fault comes as one string in a JSON array, and a product without faults gives [].
        fun validate(p: Product, direct: Boolean = true) = faults("validateProduct", mapOf("product" to p.toJson(), "isDirectPurchase" to direct))

        assertEquals("""["no child product chosen"]""", validate(single))
        val chosen = single.copy(selectedChild = single.childProducts[1])
        assertEquals("[]", validate(chosen))
        // The chosen single product passes for direct purchase, but asking for a trip result
        // purchase adds that fault.
        assertEquals("""["Einzelfahrt is not sold from trip results"]""", validate(chosen, direct = false))
        assertEquals("""["option Zone not chosen"]""", validate(multi.copy(selectedChild = multi.childProducts[0])))

        fun form(p: Product) = mapOf("productDataForm" to p.toJson())
        assertEquals("""["Name missing","BirthDate missing"]""", faults("validateProductDataForm", form(month)))
        // The required options are mutated in place, so each form(month) call below serialises the
        // current values. Each missing value gives one fault, and a month of 13 fails the date
        // check.
        val (name, birth) = month.customRequiredOptions as List<ProductOption<Any>>
        name.value = "Anna"
        birth.value = "2000-13-01"
        assertEquals("""["BirthDate is no date"]""", faults("validateProductDataForm", form(month)))
        // Direct purchasability follows the form check: false while the date is invalid, true once
        // it parses.
        assertEquals(false, dart.call("isDirectlyPurchasable", form(month)))
        birth.value = "2000-12-01"
        assertEquals(true, dart.call("isDirectlyPurchasable", form(month)))
        // The month product is not sold from trip results, while the trip product is sold only
        // from there.
        assertEquals(false, dart.call("isFromTripResultPurchasable", form(month)))
        assertEquals(true, dart.call("isFromTripResultPurchasable", form(trip)))
        assertEquals(false, dart.call("isDirectlyPurchasable", form(trip)))
    }

    @Test
    fun shopCallsCarryTheTokenWhileItIsValid() {
        dart.init(backends)
        // The lifetime travels as a string of seconds from now.
        fun login(token: String, seconds: String) = dart.call("login", mapOf("token" to token, "validToInSecondsSinceNow" to seconds))
        // direct drops the reply and returns the first non-blueprint event, which holds json on
        // success or a code on failure.
        fun direct() = dart.call("directProducts", mapOf("updateProductList" to true)).let { outcome("directProducts") }
        login("token-anna", "3600")
        assertTrue("json" in direct())
        // An unknown token gets 401 while its lifetime lasts; after logout, or with a lifetime of
        // 0, the list comes back again.
        login("unknown", "3600")
        assertEquals(401, direct()["code"])
        dart.call("logout")
        assertTrue("json" in direct())
        login("unknown", "0")
        assertTrue("json" in direct())
    }

    private val json = jsonTicketingParserEncodingDefaults

    private fun login() = dart.call("login", mapOf("token" to "token-anna", "validToInSecondsSinceNow" to "3600"))

    /**
     * json sends a call and returns the json of its first non-blueprint event. tickets parses that
     * as an array, and ids reads each id's content as a Long.
     */
    private fun json(call: String, arguments: Any? = null) = dart.call(call, arguments).let { outcome(call)["json"] as String }

    private fun tickets(call: String, arguments: Map<String, Any?>) = Json.parseToJsonElement(json(call, arguments)).jsonArray

    private fun ids(tickets: JsonArray) = tickets.map { it.jsonObject["id"]!!.jsonPrimitive.content.toLong() }

    /**
     * Pairs each product's efaId with its favourite flag, taken from a reply string.
     */
    private fun listed(reply: Any?) = json.decodeFromString(ListSerializer(Product.serializer()), reply as String).map { it.efaId to it.isFavourite }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun cartTakesValidProductsAndVouchersAndBecomesAnOrderWithTickets() {
        // Before init there is no cart, and the call replies null.
        assertEquals(null, dart.call("getShoppingCart"))
        dart.init(backends)
        login()
        val (single, _, month) = products("directProducts")
        val trip = products("tripResultsProducts").single()
        fun cart(reply: Any?) = json.decodeFromString(ShoppingCart.serializer(), reply as String)
        fun add(p: Product) = dart.call("addToShoppingCart", mapOf("product" to p.toJson()))
        // addToShoppingCart replies synchronously: an error string for a refused product,
        // otherwise the cart JSON.
        assertEquals("error 422: no child product chosen", add(single))
        add(trip.copy(selectedChild = trip.childProducts[0]))
        val (name, birth) = month.customRequiredOptions as List<ProductOption<Any>>
        name.value = "Anna"
        birth.value = "2000-12-01"
        // Trip and month products total 9220; removing items[1] leaves 320, so that item cost
        // 8900.
        val full = cart(add(month.copy(selectedChild = month.childProducts[0])))
        assertEquals(9220L, full.total.amount)
        val removed = dart.call("removeItemFromShoppingCart", mapOf("shoppingCartItem" to json.encodeToString(ShoppingCartItem.serializer(), full.items[1])))
        assertEquals(320L, cart(removed).total.amount)

        // WINTER10 takes 32 off 320, giving 288. An unknown code gets 404, and clearVoucher
        // restores 320. The voucher is applied again so that the order below carries it.
        assertEquals(288L, cart(json("validateVoucherCode", mapOf("voucherCode" to "WINTER10"))).total.amount)
        dart.call("validateVoucherCode", mapOf("voucherCode" to "NOPE"))
        assertEquals(404, outcome("validateVoucherCode")["code"])
        assertEquals(320L, cart(json("clearVoucher")).total.amount)
        json("validateVoucherCode", mapOf("voucherCode" to "WINTER10"))

        // Purchasing without a login fails with 401. Cart and voucher remain, since the order
        // after logging in again totals 288.
        dart.call("logout")
        dart.call("purchaseShoppingCart")
        assertEquals(401, outcome("purchaseShoppingCart")["code"])
        login()
        val order = Json.parseToJsonElement(json("purchaseShoppingCart")).jsonObject
        assertEquals("288", order["total"].toString())
        // Confirming payment for the order's id completes it with one ticket, which the time and
        // kind masks of 1 list. It also leaves the cart empty.
        val done = Json.parseToJsonElement(json("sendCreateOrderResultPayload", mapOf("createOrderResultPayload" to """{"orderId": ${order["id"]}, "paid": true}"""))).jsonObject
        assertEquals("\"completed\"", done["status"].toString())
        val issued = done["ticketIds"]!!.jsonArray.single().jsonPrimitive.content.toLong()
        assertTrue(issued in ids(tickets("getPurchasedTicketsV2", mapOf("timeFilterMask" to 1, "ticketFilterMask" to 1))))
        assertEquals(0, cart(dart.call("getShoppingCart")).items.size)

        // ciBo posts a check-in and a check-out and returns the outcome. A check-out 30 minutes
        // after check-in is priced 320, while one before check-in gets 422.
        fun ciBo(checkOut: String) = dart.call("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to
            """{"checkIn": {"stop": "Plärrer", "time": "2026-12-01T08:00:00Z"}, "checkOut": {"stop": "Hauptbahnhof", "time": "$checkOut"}}"""))
            .let { outcome("sendCreateCiBoOrderPayload") }
        assertTrue(ciBo("2026-12-01T08:30:00Z")["json"].toString().contains("\"total\":320"))
        assertEquals(422, ciBo("2026-12-01T07:30:00Z")["code"])
    }

    @Test
    fun purchasedTicketsArePagedAndFilteredAndGiveBarcodesAndCancel() {
        dart.init(backends)
        login()
        // index skips that many tickets and maxNumber caps the page. Of tickets 1 to 4, index 0
        // with 2 gives 1 and 2, index 2 gives 3 and 4, and the narrower date range keeps 2 and 3.
        fun v1(from: String, to: String, index: Int, max: Int) = ids(tickets("getPurchasedTickets", mapOf("fromDate" to from, "toDate" to to, "index" to index, "maxNumber" to max)))
        assertEquals(listOf(1L, 2L), v1("2020-01-01T00:00:00Z", "2100-01-01T00:00:00Z", 0, 2))
        assertEquals(listOf(3L, 4L), v1("2020-01-01T00:00:00Z", "2100-01-01T00:00:00Z", 2, 10))
        assertEquals(listOf(2L, 3L), v1("2022-01-01T00:00:00Z", "2023-06-01T00:00:00Z", 0, 10))
        // The masks select by bit, and 7 sets bits 1, 2 and 4. Time bit 4 matches ticket 1, time
        // bit 2 ticket 4, kind bit 2 ticket 2, and time 1 with kind 4 ticket 3.
        fun v2(time: Int, kind: Int) = ids(tickets("getPurchasedTicketsV2", mapOf("timeFilterMask" to time, "ticketFilterMask" to kind)))
        assertEquals(listOf(1L), v2(4, 7))
        assertEquals(listOf(4L), v2(2, 7))
        assertEquals(listOf(2L), v2(7, 2))
        assertEquals(listOf(3L), v2(1, 4))

        // The barcode is 64 hex characters and is the same whether the id is sent as Long or Int;
        // an id with no ticket gets 404.
        val barcode = json("requestTicketBarcode", mapOf("id" to 3L))
        assertTrue(barcode, Regex(""".*"barcode": "[0-9a-f]{64}".*""").matches(barcode))
        assertEquals(barcode, json("requestTicketBarcode", mapOf("id" to 3)))
        dart.call("requestTicketBarcode", mapOf("id" to 5L))
        assertEquals(404, outcome("requestTicketBarcode")["code"])

        // Ticket 2 can be cancelled, ticket 1 is refused with 409, and an unknown id gets 404.
        fun cancel(id: String) = dart.call("sendCancelSubscriptionRequest", mapOf("ticketId" to id)).let { outcome("sendCancelSubscriptionRequest") }
        assertTrue(cancel("2")["json"].toString().contains("\"cancelled\":true"))
        assertEquals(409, cancel("1")["code"])
        assertEquals(404, cancel("99")["code"])
    }

    @Test
    fun favouritesAndSavedExternalProductsOutliveTheManager() {
        dart.init(backends)
        val (single, multi) = products("directProducts")
        // customProperties set before favouring must survive the re-init below.
        single.customProperties = JsonObject(mapOf("note" to JsonPrimitive("x")))
        // Adding with or without a userId marks the product as a favourite; the reply lists all
        // favourites.
        dart.call("addFavouriteProduct", mapOf("product" to single.toJson()))
        assertEquals(listOf("single" to true, "4er" to true), listed(dart.call("addFavouriteProduct", mapOf("product" to multi.toJson(), "userId" to "7"))))
        // externalProductList replies with the list directly rather than through an event.
        val external = json.decodeFromString(ListSerializer(Product.serializer()), dart.call("externalProductList", mapOf("updateExternalProductList" to false)) as String).single()
        assertEquals("semester" to true, external.efaId to external.canBePurchasedExternally)
        val saved = json.decodeFromString(SavedProduct.serializer(), json("saveExternalProduct", mapOf("product" to external.toJson(), "userId" to "1")))

        // A second init builds a new manager, yet the favourites, their custom properties and the
        // saved product are still there.
        dart.init(backends)
        val favourites = json.decodeFromString(ListSerializer(Product.serializer()), dart.call("getFavouriteProducts") as String)
        assertEquals(listOf("single" to true, "4er" to true), favourites.map { it.efaId to it.isFavourite })
        assertEquals(single.customProperties, favourites[0].customProperties)
        assertEquals(listOf(saved), json.decodeFromString(ListSerializer(SavedProduct.serializer()), json("getExternalProducts")))
        // Deleting replies with the remaining saved products; deleting the same id again gets 404.
        assertEquals("[]", json("deleteExternalProduct", mapOf("externalMyTicketId" to saved.id)))
        dart.call("deleteExternalProduct", mapOf("externalMyTicketId" to saved.id))
        assertEquals(404, outcome("deleteExternalProduct")["code"])
        // deleteFavouriteProduct replies synchronously with the remaining favourites, or with an
        // error 404 string once the product is no longer one.
        assertEquals(listOf("4er" to true), listed(dart.call("deleteFavouriteProduct", mapOf("product" to single.toJson()))))
        assertTrue(dart.call("deleteFavouriteProduct", mapOf("product" to single.toJson())).toString().startsWith("error 404"))
    }

    @Test
    fun creditTicketsStandForTheirRideAndPermitsReachTheShop() {
        dart.init(backends)
        login()
        // Masks of 7 list every ticket. The ticket at index 2 converts into the single product
        // bound to ticket 3, while index 0 is refused with 422.
        val all = tickets("getPurchasedTicketsV2", mapOf("timeFilterMask" to 7, "ticketFilterMask" to 7))
        val product = Product.fromJson(json("getProductFromCredit", mapOf("creditMyTicket" to all[2].toString())))
        assertEquals("single" to "3", product.efaId to product.mainTicketDetail?.ticketId)
        dart.call("getProductFromCredit", mapOf("creditMyTicket" to all[0].toString()))
        assertEquals(422, outcome("getProductFromCredit")["code"])

        // uploadPermit reports the byte count it received and needs a login, failing with 401
        // after logout.
        assertTrue(json("uploadPermit", mapOf("imageByteArray" to ByteArray(1234))).contains("\"bytes\": 1234"))
        dart.call("logout")
        dart.call("uploadPermit", mapOf("imageByteArray" to ByteArray(1)))
        assertEquals(401, outcome("uploadPermit")["code"])
    }
}
