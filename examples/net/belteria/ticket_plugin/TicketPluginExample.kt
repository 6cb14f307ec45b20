/*
 * Runs the plug-in end to end: init, a direct product listing and, if system properties name one,
 * a single further call after a login. The JSON arguments of that call are turned into plain
 * Kotlin values before they are sent.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import net.belteria.ticketing.standin.TicketingBackends
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's example: starts the app and the ticketing backends stand-in, inits the plug-in and lists
 * the direct products. With -Dexample.call=<method> (and -Dexample.arguments=<JSON object>) it then
 * logs in as the stand-in's user anna and sends that call; "imageByteArray" is sent as the bytes of
 * its text, "id" as a Long.
 */
@RunWith(RobolectricTestRunner::class)
class TicketPluginExample {
    @Test
    fun run() = TicketingBackends().use { backends ->
        val dart = DartSide(Robolectric.buildActivity(Activity::class.java).setup().get())
        println("init -> ${dart.init(backends)}")
        println("directProducts -> ${dart.call("directProducts", mapOf("updateProductList" to false))}")
        // Prints each directProducts event and keeps waiting until one carries a json entry.
        while ("json" !in dart.event("directProducts").also { println("event $it") }) Unit
        val call = System.getProperty("example.call") ?: return
        dart.call("login", mapOf("token" to "token-anna", "validToInSecondsSinceNow" to "3600"))
        val arguments = Json.parseToJsonElement(System.getProperty("example.arguments") ?: "{}").jsonObject.mapValues { (key, value) ->
            val p = value as? JsonPrimitive
            // Objects and arrays go as their JSON text and other numbers as Int: {"id": 7, "n": 2,
            // "on": true} gives 7L, 2 and true.
            when {
                p == null -> value.toString()
                key == "imageByteArray" -> p.content.toByteArray()
                key == "id" -> p.long
                p.isString -> p.content
                else -> p.booleanOrNull ?: p.content.toInt()
            }
        }
        println("$call -> ${dart.call(call, arguments)}")
        // Gives the plug-in a second to send the events the call triggers before the pending ones
        // are printed.
        Thread.sleep(1000)
        println("events ${dart.pending()}")
    }
}
