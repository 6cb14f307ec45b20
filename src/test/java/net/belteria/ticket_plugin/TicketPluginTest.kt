@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package net.belteria.ticket_plugin

import android.app.Activity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.common.logger.Logging
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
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
    private val dart = DartSide(Robolectric.buildActivity(Activity::class.java).setup().get())

    @After
    fun stop() = backends.close()

    /** The next event of [call] that is not a refused blueprint. */
    private fun outcome(call: String): Map<*, *> = dart.event(call).let { if (it["code"] == 422) outcome(call) else it }

    private fun products(call: String, update: Boolean = false): List<Product> {
        dart.call(call, mapOf("updateProductList" to update))
        val event = outcome(call)
        return jsonTicketingParserEncodingDefaults.decodeFromString(ListSerializer(Product.serializer()), event["json"] as String)
    }

    private fun faults(call: String, arguments: Map<String, Any>): String {
        dart.call(call, arguments)
        return dart.event(call)["json"] as String
    }

    @Test
    fun initCreatesTheManagerAndLogsInTheChosenLanguage() {
        assertEquals("", dart.call("directProducts", mapOf("updateProductList" to false)))
        assertEquals(emptyList<Any>(), dart.pending())

        assertEquals("", dart.init(backends))
        val manager = dart.plugin.flutterTicketManager
        dart.call("setConsoleLoggingEnabled", mapOf("isDebugMode" to true), replies = false)
        assertTrue(Logging.consoleLoggingEnabled)
        dart.call("setLanguage", mapOf("languageCode" to "en"), replies = false)
        assertEquals("One ride", products("directProducts").first().description)
        dart.call("setLanguage", mapOf("languageCode" to "de"), replies = false)
        assertEquals("Eine Fahrt", products("directProducts").first().description)
        assertTrue((dart.call("getLogFilePaths") as List<*>).any { (it as String).endsWith("ticketing.log") })

        dart.init(backends)
        assertNotSame(manager, dart.plugin.flutterTicketManager)
    }

    @Test
    fun productListsComeFromShopAndEfaAndRefuseBlueprintsWithoutStart() {
        dart.init(backends)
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
        assertEquals(listOf("trip-single" to Product.Source_FromJP), trip.map { it.efaId to it.source })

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
        fun validate(p: Product, direct: Boolean = true) = faults("validateProduct", mapOf("product" to p.toJson(), "isDirectPurchase" to direct))

        assertEquals("""["no child product chosen"]""", validate(single))
        val chosen = single.copy(selectedChild = single.childProducts[1])
        assertEquals("[]", validate(chosen))
        assertEquals("""["Einzelfahrt is not sold from trip results"]""", validate(chosen, direct = false))
        assertEquals("""["option Zone not chosen"]""", validate(multi.copy(selectedChild = multi.childProducts[0])))

        fun form(p: Product) = mapOf("productDataForm" to p.toJson())
        assertEquals("""["Name missing","BirthDate missing"]""", faults("validateProductDataForm", form(month)))
        val (name, birth) = month.customRequiredOptions as List<ProductOption<Any>>
        name.value = "Anna"
        birth.value = "2000-13-01"
        assertEquals("""["BirthDate is no date"]""", faults("validateProductDataForm", form(month)))
        assertEquals(false, dart.call("isDirectlyPurchasable", form(month)))
        birth.value = "2000-12-01"
        assertEquals(true, dart.call("isDirectlyPurchasable", form(month)))
        assertEquals(false, dart.call("isFromTripResultPurchasable", form(month)))
        assertEquals(true, dart.call("isFromTripResultPurchasable", form(trip)))
        assertEquals(false, dart.call("isDirectlyPurchasable", form(trip)))
    }

    @Test
    fun shopCallsCarryTheTokenWhileItIsValid() {
        dart.init(backends)
        fun login(token: String, seconds: String) = dart.call("login", mapOf("token" to token, "validToInSecondsSinceNow" to seconds))
        fun direct() = dart.call("directProducts", mapOf("updateProductList" to true)).let { outcome("directProducts") }
        login("token-anna", "3600")
        assertTrue("json" in direct())
        login("unknown", "3600")
        assertEquals(401, direct()["code"])
        dart.call("logout")
        assertTrue("json" in direct())
        login("unknown", "0")
        assertTrue("json" in direct())
    }
}
