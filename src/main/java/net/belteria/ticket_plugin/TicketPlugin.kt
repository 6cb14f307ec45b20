/*
 * Connects the Flutter side to a FlutterTicketManager through one method channel and one event
 * channel. Each method call is dispatched by name, its arguments are cast out of a map and
 * forwarded to the manager. Most calls reply with an empty string at once, while a few hand the
 * Result to the manager to answer later. The manager also holds the event sink, which it can use
 * to push data back. "init" must come before everything else, because until then
 * flutterTicketManager is null, so every forwarded call is skipped yet still answers success;
 * "init" also needs an attached activity.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.serialization.InternalSerializationApi
import net.belteria.ticketing.TicketManagerFactory
import net.belteria.ticketing.TicketManagerFactory.getLogFilePaths
import net.belteria.ticketing.TicketManagerFactory.setConsoleLoggingEnabled
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

/**
 * Marking the class with this opt-in annotation passes the opt-in requirement on to any code that
 * uses the class.
 */
@InternalSerializationApi
class TicketPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Both channel names must match the Dart side exactly, or calls and events never meet.
     */
    private val methodChannelKey = "belteria.ticketing/ticketingMethods"
    private val eventChannelKey = "belteria.ticketing/ticketingEvents"
    private lateinit var methodChannel: MethodChannel
    /**
     * This is null until Dart starts listening and again after it cancels; it is kept here so that
     * "init" can hand it to a manager created later.
     */
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var context: Context
    /**
     * This is set only by onAttachedToActivity, and "init" reads it, so "init" throws if no
     * activity has been attached yet.
     */
    private lateinit var activity: Activity
    /**
     * Each "init" replaces this with a new manager; the previous instance is dropped and nothing
     * here releases it.
     */
    var flutterTicketManager: FlutterTicketManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The method channel is bound to the engine's Dart executor used as the messenger.
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this)

        val eventChannel = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
        eventChannel.setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        // The manager receives the sink here too, so a stream opened after "init"
                        // reaches it.
                        eventSink = events
                        flutterTicketManager?.setEventSink(events)
                    }
                    override fun onCancel(arguments: Any?) {
                        // Clearing both this field and the manager's copy stops events from being
                        // sent into a stream Dart has closed.
                        eventSink = null
                        flutterTicketManager?.setEventSink(null)
                    }
                }
        )

        // The application context outlives activities and feeds TicketManagerFactory.create and
        // getLogFilePaths.
        context = flutterPluginBinding.applicationContext
    }

    /**
     * A key that is missing or has the wrong type makes its cast throw inside this handler.
     * Unknown method names fall into the empty else branch, which sends nothing on result.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "uploadPermit" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.uploadPermit(arguments["imageByteArray"] as ByteArray)
                // The reply goes out before the manager has done anything with the image, so it
                // carries no outcome of the upload.
                result.success("")
            }
            "validateVoucherCode" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.validateVoucherCode(arguments["voucherCode"] as String)
                result.success("")
            }
            "sendCreateOrderResultPayload" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.sendCreateOrderResultPayload(arguments["createOrderResultPayload"] as String)
                result.success("")
            }
            "sendCreateCiBoOrderPayload" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.sendCreateCiBoOrderPayload(arguments["createCiBoOrderPayload"] as String)
                result.success("")
            }
            "init" -> {
                val arguments = call.arguments as Map<*, *>
                // By its type, fromJson may return null here; the !! in the factory call turns a
                // null into an exception, and flutterTicketManager then keeps its previous value.
                val efaBackend = EfaBackend.fromJson(arguments["efaBackend"] as String)
                val personalizationBackend = PersonalizationBackend.fromJson(arguments["personalizationBackend"] as String)
                val shopBackend = ShopBackend.fromJson(arguments["shopBackend"] as String)

                val directProductListUrl = arguments["directProductListUrl"] as String
                val fromTripProductListUrl = arguments["fromTripProductListUrl"] as String

                val customerKey = arguments["customerKey"] as String
                val isDebugMode = arguments["isDebugMode"] as Boolean
                // Logging is set before the manager is created, and it stays a process-wide switch
                // that "setConsoleLoggingEnabled" can change later.
                setConsoleLoggingEnabled(isDebugMode)

                flutterTicketManager = FlutterTicketManager().apply {
                    setTicketManager(TicketManagerFactory.create(customerKey, personalizationBackend!!, shopBackend!!, efaBackend!!, directProductListUrl, fromTripProductListUrl, context))
                }
                // The activity is set on the manager here because onAttachedToActivity may have
                // run while there was no manager yet.
                flutterTicketManager?.setActivity(activity)
                // The sink may still be null if Dart has not listened yet; onListen passes it on
                // when the stream opens.
                flutterTicketManager?.setEventSink(eventSink)
                result.success("")
            }
            "logout" -> {
                flutterTicketManager?.logout()
                result.success("")
            }
            "login" -> {
                val arguments = call.arguments as Map<*, *>
                val token = arguments["token"] as String
                // The lifetime arrives as a string of seconds, so a value that is not a number
                // throws NumberFormatException; "3600" becomes 3600 × 1000 = 3,600,000
                // milliseconds.
                val validToInSecondsSinceNow = arguments["validToInSecondsSinceNow"] as String
                flutterTicketManager?.login(token, validToInSecondsSinceNow.toLong() * 1000)
                result.success("")
            }
            "validateProduct" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.validateProduct(arguments["product"] as String, arguments["isDirectPurchase"] as Boolean)
                result.success("")
            }
            "getExternalProducts" -> {
                flutterTicketManager?.getSavedExternalProducts()
                result.success("")
            }
            "externalProductList" -> {
                val arguments = call.arguments as Map<*, *>
                val updateExternalProductList = arguments["updateExternalProductList"] as Boolean
                // Result goes to the manager, which answers the call itself; with no manager, the
                // call gets no reply.
                flutterTicketManager?.getExternalProductList(updateExternalProductList, result)
            }
            "setLanguage" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.setLanguage(arguments["languageCode"] as String)
                result.success("")
            }
            "requestTicketBarcode" -> {
                val arguments = call.arguments as Map<*, *>
                // The codec sends a small id as Int and a large one as Long.
                flutterTicketManager?.requestBarcode((arguments["id"] as Number).toLong())
                result.success("")
            }
            "directProducts" -> {
                val arguments = call.arguments as Map<*, *>
                val updateProductList = arguments["updateProductList"] as Boolean
                flutterTicketManager?.getDirectProducts(updateProductList)
                result.success("")
            }
            "tripResultsProducts" -> {
                val arguments = call.arguments as Map<*, *>
                val updateProductList = arguments["updateProductList"] as Boolean
                flutterTicketManager?.getTripResultsProducts(updateProductList)
                result.success("")
            }
            "getPurchasedTickets" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.getPurchasedTickets(
                        arguments["fromDate"] as String,
                        arguments["toDate"] as String,
                        arguments["index"] as Int,
                        arguments["maxNumber"] as Int)
                result.success("")
            }
            "getPurchasedTicketsV2" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.getPurchasedTicketsV2(
                    arguments["fromDate"] as String?,
                    arguments["toDate"] as String?,
                    arguments["index"] as Int?,
                    arguments["maxNumber"] as Int?,
                    arguments["timeFilterMask"] as Int,
                    arguments["ticketFilterMask"] as Int,
                )
                result.success("")
            }
            "getShoppingCart" -> {
                // The cart is returned as the reply value, which is null before "init".
                result.success(flutterTicketManager?.getShoppingCart())
            }
            "validateProductDataForm" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.validateProductDataForm(arguments["productDataForm"] as String)
                result.success("")
            }
            "clearVoucher" -> {
                flutterTicketManager?.clearVoucher()
                result.success("")
            }
            "clearShoppingCart" -> {
                flutterTicketManager?.clearShoppingCart()
                result.success("")
            }
            "deleteExternalProduct" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.deleteSavedExternalProduct(arguments["externalMyTicketId"] as String)
                result.success("")
            }
            "purchaseShoppingCart" -> {
                flutterTicketManager?.purchaseShoppingCart()
                result.success("")
            }
            "removeItemFromShoppingCart" -> {
                val arguments = call.arguments as Map<*, *>
                // The manager replies on result itself, and with no manager nothing replies.
                flutterTicketManager?.removeItemFromShoppingCart(
                        arguments["shoppingCartItem"] as String,
                        result
                )
            }
            "setConsoleLoggingEnabled" -> {
                val arguments = call.arguments as Map<*, *>
                // This works before "init" because it does not touch the manager.
                setConsoleLoggingEnabled(arguments["isDebugMode"] as Boolean)
                result.success("")
            }
            "getLogFilePaths" -> {
                // This needs only context, which is set on engine attach, so it works without
                // "init".
                result.success(getLogFilePaths(context))
            }
            "saveExternalProduct" -> {
                val arguments = call.arguments as Map<*, *>
                // userId comes as an optional numeric string: "42" becomes 42L, and a missing or
                // null value becomes -1, while a non-numeric string throws.
                flutterTicketManager?.saveExternalProduct(arguments["product"] as String, (arguments["userId"] as String?)?.toLong() ?: -1)
                result.success("")
            }
            "getProductFromCredit" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.getProductFromCredit(arguments["creditMyTicket"] as String)
                result.success("")
            }
            "sendCancelSubscriptionRequest" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.sendCancelSubscriptionRequest(arguments["ticketId"] as String)
                result.success("")
            }
            "isDirectlyPurchasable" -> {
                val arguments = call.arguments as Map<*, *>
                // The answer is sent as the reply value, which is null when no manager exists.
                result.success(flutterTicketManager?.isDirectlyPurchasable(arguments["productDataForm"] as String))
            }
            "addToShoppingCart" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.addToShoppingCart(
                        arguments["product"] as String,
                        result
                )
            }
            "getFavouriteProducts" -> {
                // The favourites arrive through result from the manager, with no immediate reply
                // here.
                flutterTicketManager?.getFavouriteProducts(result)
            }
            "addFavouriteProduct" -> {
                val arguments = call.arguments as Map<*, *>
                // The same userId rule applies as for "saveExternalProduct": absent means -1.
                flutterTicketManager?.addFavouriteProduct(arguments["product"] as String, (arguments["userId"] as String?)?.toLong() ?: -1, result)
            }
            "deleteFavouriteProduct" -> {
                val arguments = call.arguments as Map<*, *>
                flutterTicketManager?.deleteFavouriteProduct(arguments["product"] as String, result)
            }
            "isFromTripResultPurchasable" -> {
                val arguments = call.arguments as Map<*, *>
                // Like "isDirectlyPurchasable", the boolean comes back directly and is null before
                // "init".
                result.success(flutterTicketManager?.isFromTripResultPurchasable(arguments["productDataForm"] as String))
            }
            else -> {}
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed; the event channel's stream handler and the manager
        // stay as they are.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // A new activity replaces the stored one and is pushed to a manager that already exists.
        activity = binding.activity
        flutterTicketManager?.setActivity(activity)
    }

    /**
     * The stored activity is not cleared here, so it keeps referring to the old one until
     * reattachment.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattachment reuses the normal attach path, so the manager receives the recreated
        // activity.
        onAttachedToActivity(binding)
    }

    /**
     * Nothing is cleared here, so both this plugin and the manager keep the last activity
     * reference.
     */
    override fun onDetachedFromActivity() {
    }
}
