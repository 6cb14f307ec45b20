/*
 * Bridges the Flutter plug-in to the TicketManager. The setters for ticketManager and activity
 * must run before any call, since both are lateinit. Blocking ticket work runs on a worker that
 * allows one job at a time. Calls made through emit report as events on the EventChannel sink, and
 * calls made through answer reply to their MethodChannel result. Both switch to the UI thread
 * through the activity before touching Flutter. A few calls return their value directly on the
 * caller's thread: login, logout, the purchasable checks and getShoppingCart.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.Product
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.data.SavedProduct
import net.belteria.ticketing.data.ShoppingCart
import net.belteria.ticketing.data.ShoppingCartItem
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults as json

/**
 * Hands the plug-in's calls to the TicketManager, off the main thread and one after the other, and
 * sends each outcome to the Dart side on the main thread: as the event {"event": call, "json": ...}
 * or {"event": call, "code": ..., "message": ...}, or as the reply to the call's result.
 */
class FlutterTicketManager {
    private lateinit var ticketManager: TicketManager
    private lateinit var activity: Activity
    /**
     * Volatile so that a sink set here is seen by the UI-thread block in send; while it is null,
     * events are dropped.
     */
    @Volatile private var eventSink: EventChannel.EventSink? = null
    /**
     * limitedParallelism(1) lets only one job run at a time, so worker calls that change the cart
     * or the stored files never overlap. SupervisorJob keeps one failed job from cancelling the
     * rest.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    fun setTicketManager(ticketManager: TicketManager) {
        this.ticketManager = ticketManager
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * The code comes from BelteriaError, which TicketingException implements; any other throwable
     * is reported with code 0.
     */
    private fun code(e: Throwable) = (e as? BelteriaError)?.code ?: 0

    private fun send(name: String, outcome: Result<String>) {
        // A success becomes {"event": name, "json": text}. A TicketingException(404, "no product
        // X") becomes {"event": name, "code": 404, "message": "no product X"}. A throwable without
        // a message falls back to its toString.
        val event = outcome.fold({ mapOf("event" to name, "json" to it) }) { mapOf("event" to name, "code" to code(it), "message" to (it.message ?: it.toString())) }
        // The sink is called on the UI thread, as Flutter channels require; a null sink at that
        // moment drops the event.
        activity.runOnUiThread { eventSink?.success(event) }
    }

    /** Runs [call] and sends its outcome as the event [name]. */
    private fun emit(name: String, call: () -> String) = worker.launch { send(name, runCatching(call)) }

    /** Runs [call] and answers [result] with its outcome. */
    private fun answer(result: MethodChannel.Result, call: () -> String) = worker.launch {
        // runCatching catches every exception of the call, including bad product JSON in the
        // arguments, so the failure reaches Dart instead of ending the job.
        val outcome = runCatching(call)
        // The code goes as text because MethodChannel errors carry a String code; no details are
        // sent.
        activity.runOnUiThread { outcome.fold(result::success) { result.error(code(it).toString(), it.message, null) } }
    }

    private fun products(products: List<Product>) = json.encodeToString(ListSerializer(Product.serializer()), products)

    private fun faults(faults: List<String>) = json.encodeToString(ListSerializer(String.serializer()), faults)

    /**
     * Runs on the caller's thread and only stores the token and its validity in the TicketManager.
     */
    fun login(token: String, validForMillis: Long) = ticketManager.login(token, validForMillis)

    fun logout() = ticketManager.logout()

    fun setLanguage(languageCode: String) {
        ticketManager.language = languageCode
    }

    fun getDirectProducts(update: Boolean) = emit("directProducts") {
        // Each blueprint that fails to read is sent at once as a failure event under the same
        // name. The readable products follow as one success event, so Dart can get several events
        // for one call.
        products(ticketManager.getDirectProducts(update) { send("directProducts", Result.failure(it)) })
    }

    fun getTripResultsProducts(update: Boolean) = emit("tripResultsProducts") {
        products(ticketManager.getTripResultsProducts(update) { send("tripResultsProducts", Result.failure(it)) })
    }

    fun validateProduct(product: String, isDirectPurchase: Boolean) =
        emit("validateProduct") { faults(ticketManager.validateProduct(Product.fromJson(product), isDirectPurchase)) }

    fun validateProductDataForm(productDataForm: String) =
        emit("validateProductDataForm") { faults(ticketManager.validateProductDataForm(Product.fromJson(productDataForm))) }

    /**
     * The check runs on the caller's thread, not the worker, so malformed product JSON throws to
     * the caller.
     */
    fun isDirectlyPurchasable(productDataForm: String) = ticketManager.isDirectlyPurchasable(Product.fromJson(productDataForm))

    fun isFromTripResultPurchasable(productDataForm: String) = ticketManager.isFromTripResultPurchasable(Product.fromJson(productDataForm))

    private fun cart(cart: ShoppingCart) = json.encodeToString(ShoppingCart.serializer(), cart)

    private fun saved(products: List<SavedProduct>) = json.encodeToString(ListSerializer(SavedProduct.serializer()), products)

    /**
     * Read straight from the TicketManager's current cart without the worker, so it does not wait
     * for queued cart changes.
     */
    fun getShoppingCart(): String = cart(ticketManager.getShoppingCart())

    /**
     * Adding and removing items reply to the call itself; clearing, vouchers and purchases report
     * by event instead.
     */
    fun addToShoppingCart(product: String, result: MethodChannel.Result) = answer(result) { cart(ticketManager.addToShoppingCart(Product.fromJson(product))) }

    fun removeItemFromShoppingCart(shoppingCartItem: String, result: MethodChannel.Result) =
        answer(result) { cart(ticketManager.removeItemFromShoppingCart(json.decodeFromString(ShoppingCartItem.serializer(), shoppingCartItem))) }

    fun clearShoppingCart() = emit("clearShoppingCart") { cart(ticketManager.clearShoppingCart()) }

    fun validateVoucherCode(voucherCode: String) = emit("validateVoucherCode") { cart(ticketManager.validateVoucherCode(voucherCode)) }

    fun clearVoucher() = emit("clearVoucher") { cart(ticketManager.clearVoucher()) }

    /**
     * The shop's order payload is passed on as it came, without re-encoding.
     */
    fun purchaseShoppingCart() = emit("purchaseShoppingCart") { ticketManager.purchaseShoppingCart() }

    fun sendCreateOrderResultPayload(payload: String) = emit("sendCreateOrderResultPayload") { ticketManager.sendCreateOrderResultPayload(payload) }

    fun sendCreateCiBoOrderPayload(payload: String) = emit("sendCreateCiBoOrderPayload") { ticketManager.sendCreateCiBoOrderPayload(payload) }

    fun getPurchasedTickets(fromDate: String, toDate: String, index: Int, maxNumber: Int) =
        emit("getPurchasedTickets") { ticketManager.getPurchasedTickets(fromDate, toDate, index, maxNumber) }

    fun getPurchasedTicketsV2(fromDate: String?, toDate: String?, index: Int?, maxNumber: Int?, timeFilterMask: Int, ticketFilterMask: Int) =
        emit("getPurchasedTicketsV2") { ticketManager.getPurchasedTicketsV2(fromDate, toDate, index, maxNumber, timeFilterMask, ticketFilterMask) }

    /**
     * The event is named "requestTicketBarcode", not after this method.
     */
    fun requestBarcode(id: Long) = emit("requestTicketBarcode") { ticketManager.requestBarcode(id) }

    fun sendCancelSubscriptionRequest(ticketId: String) = emit("sendCancelSubscriptionRequest") { ticketManager.sendCancelSubscriptionRequest(ticketId) }

    fun uploadPermit(image: ByteArray) = emit("uploadPermit") { ticketManager.uploadPermit(image) }

    fun getFavouriteProducts(result: MethodChannel.Result) = answer(result) { products(ticketManager.getFavouriteProducts()) }

    fun addFavouriteProduct(product: String, userId: Long, result: MethodChannel.Result) =
        answer(result) { products(ticketManager.addFavouriteProduct(Product.fromJson(product), userId)) }

    fun deleteFavouriteProduct(product: String, result: MethodChannel.Result) =
        answer(result) { products(ticketManager.deleteFavouriteProduct(Product.fromJson(product))) }

    fun saveExternalProduct(product: String, userId: Long) =
        emit("saveExternalProduct") { json.encodeToString(SavedProduct.serializer(), ticketManager.saveExternalProduct(Product.fromJson(product), userId)) }

    /**
     * Events for saved external products are named "getExternalProducts" here and
     * "deleteExternalProduct" below.
     */
    fun getSavedExternalProducts() = emit("getExternalProducts") { saved(ticketManager.getSavedExternalProducts()) }

    fun deleteSavedExternalProduct(externalMyTicketId: String) = emit("deleteExternalProduct") { saved(ticketManager.deleteSavedExternalProduct(externalMyTicketId)) }

    fun getExternalProductList(update: Boolean, result: MethodChannel.Result) = answer(result) { products(ticketManager.getExternalProductList(update)) }

    /**
     * The product, with its main ticket detail set, goes as its own toJson text.
     */
    fun getProductFromCredit(creditMyTicket: String) = emit("getProductFromCredit") { ticketManager.getProductFromCredit(creditMyTicket).toJson() }
}
