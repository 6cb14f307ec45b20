package net.belteria.ticket_plugin

import android.app.Activity
import net.belteria.ticketing.standin.TicketingBackends
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's example: starts the app and the ticketing backends stand-in, inits the plug-in and lists the direct products. */
@RunWith(RobolectricTestRunner::class)
class TicketPluginExample {
    @Test
    fun run() = TicketingBackends().use { backends ->
        val dart = DartSide(Robolectric.buildActivity(Activity::class.java).setup().get())
        println("init -> ${dart.init(backends)}")
        println("directProducts -> ${dart.call("directProducts", mapOf("updateProductList" to false))}")
        while (true) {
            val event = dart.event("directProducts")
            println("event $event")
            if ("json" in event) break
        }
    }
}
