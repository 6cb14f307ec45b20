/*
 * Drives TicketPlugin the way the Flutter app would: method calls go in over the methods channel,
 * and events coming back over the events channel collect in a list from which callers take them by
 * name. Replies and events are delivered on the main looper, so every wait idles it until the
 * answer shows up or ten seconds pass.
 */
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package net.belteria.ticket_plugin

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import net.belteria.ticketing.standin.TicketingBackends
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app under Robolectric: attaches TicketPlugin to the stand-in engine and
 * to [activity] as the plug-in registrant does, listens to the event channel and sends method calls.
 */
class DartSide(activity: Activity) {
    private val engine = FlutterEngine(activity)
    private val events = mutableListOf<Map<*, *>>()
    /**
     * Keeps events in arrival order; an event that is not a map fails the cast, and errors and end
     * of stream are dropped.
     */
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event as Map<*, *> }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }
    val plugin = TicketPlugin()

    init {
        engine.addPlugin(plugin)
        engine.attachToActivity(activity)
        engine.dartExecutor.listen("belteria.ticketing/ticketingEvents", sink)
    }

    /** Cancels the event stream and listens to it again, as a rebuilt Dart widget does. */
    fun listenAgain() {
        // Listening again with the same sink keeps events from before and after the restart in the
        // one list.
        engine.dartExecutor.cancel("belteria.ticketing/ticketingEvents")
        engine.dartExecutor.listen("belteria.ticketing/ticketingEvents", sink)
    }

    /** Sends a method call and waits for the reply ("error <code>: <message>" for an error). */
    fun call(method: String, arguments: Any? = null): Any? {
        // The DartSide itself marks "no reply yet", since null is a valid reply; the identity
        // check below ends the wait once any callback has run.
        var reply: Any? = this
        engine.dartExecutor.invokeMethod("belteria.ticketing/ticketingMethods", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        until { reply !== this }
        return reply
    }

    /**
     * Each backend is passed as a JSON string holding only its url, the product list paths are
     * relative, and debug mode is off.
     */
    fun init(backends: TicketingBackends, customerKey: String = "vgn") = call("init", mapOf(
        "efaBackend" to """{"url": "${backends.efaUrl}"}""",
        "personalizationBackend" to """{"url": "http://127.0.0.1:9/"}""",
        "shopBackend" to """{"url": "${backends.shopUrl}"}""",
        "directProductListUrl" to "products/direct",
        "fromTripProductListUrl" to "products/trip",
        "customerKey" to customerKey,
        "isDebugMode" to false
    ))

    /** Waits for the next event named [name] and takes it. */
    fun event(name: String): Map<*, *> {
        // Takes only the first matching event and leaves the rest queued, so events of other names
        // wait for their own call.
        until { events.any { it["event"] == name } }
        return events.first { it["event"] == name }.also { events.remove(it) }
    }

    /** The events that arrived and were not taken. */
    fun pending(): List<Map<*, *>> {
        // Idles once so events already posted reach the list; the live list is returned, not a
        // copy.
        shadowOf(Looper.getMainLooper()).idle()
        return events
    }

    private fun until(done: () -> Boolean) {
        // Between checks it idles the looper and sleeps 5 ms; past the ten-second deadline check
        // throws with the given message.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "no answer from the plug-in" }
            Thread.sleep(5)
        }
    }
}
