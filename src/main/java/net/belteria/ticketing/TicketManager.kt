/*
 * Holds the ticketing state and operations. Product lists from the shop and EFA backends are kept
 * as raw text per source and turned into products on each read. The shopping cart is replaced
 * whole under a lock. The login token has an expiry and is read through token(). Favourites and
 * saved external products live as JSON files in storeDirectory. Checks and lookups signal failure
 * by throwing TicketingException with 422 or 404.
 */
package net.belteria.ticketing

import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.blueprint.toProduct
import net.belteria.ticketing.data.MyTicket
import net.belteria.ticketing.data.OrderItem
import net.belteria.ticketing.data.OrderRequest
import net.belteria.ticketing.data.SavedProduct
import net.belteria.ticketing.data.ShoppingCart
import net.belteria.ticketing.data.ShoppingCartItem
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.Voucher
import net.belteria.ticketing.http.HttpClient
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.shop.ShopBackend

/** The ticketing operations. They block on the network, so callers run them off the main thread. */
class TicketManager internal constructor(
    customerKey: String,
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    private val directProductListUrl: String,
    private val fromTripProductListUrl: String,
    /** Where favourites and saved external products are kept. */
    private val storeDirectory: File
) {
    private val log = Logging.logger("ticketing")
    /**
     * The shop client gets token() as its supplier, which yields null once the token has expired
     * or been cleared; the EFA client's supplier always yields null.
     */
    private val shop = HttpClient(shopBackend.url, customerKey) { token() }
    private val efa = HttpClient(efaBackend.url, customerKey) { null }
    /**
     * Raw list text keyed by product source, plus EXTERNAL for the external list; entries stay
     * until an update fetches them again.
     */
    private val productLists = ConcurrentHashMap<Int, String>()
    private val json = jsonTicketingParserEncodingDefaults
    /**
     * Replaced by a new ShoppingCart on each change and volatile, so readers outside the lock
     * always see a whole cart.
     */
    @Volatile private var cart = ShoppingCart()

    @Volatile private var token: String? = null
    @Volatile private var tokenValidUntil = 0L

    /** The language code of product texts. */
    @Volatile var language = "de"

    fun login(token: String, validForMillis: Long) {
        this.token = token
        // Validity is kept as an absolute time: logging in at 1,000 ms with 60,000 gives 61,000,
        // after which token() returns null.
        tokenValidUntil = System.currentTimeMillis() + validForMillis
        log.debug("login") { "token valid for $validForMillis ms" }
    }

    fun logout() {
        // tokenValidUntil is left as it is; the null token alone makes token() return null.
        token = null
    }

    private fun token() = token?.takeIf { System.currentTimeMillis() < tokenValidUntil }

    /** The shop's direct products; each blueprint that cannot be read goes to [refused]. */
    fun getDirectProducts(update: Boolean, refused: (TicketingException) -> Unit) =
        products(shop, directProductListUrl, Product.Source_DirectPurchase, update, refused)

    /** The EFA backend's products sold from trip results; each blueprint that cannot be read goes to [refused]. */
    fun getTripResultsProducts(update: Boolean, refused: (TicketingException) -> Unit) =
        products(efa, fromTripProductListUrl, Product.Source_FromJP, update, refused)

    /** The list is fetched once and kept; [update] fetches it again. Products valid now, in their sort order. */
    private fun products(client: HttpClient, url: String, source: Int, update: Boolean, refused: (TicketingException) -> Unit): List<Product> {
        // With update the list is fetched and the cache replaced; without it, the list is fetched
        // only when absent. A fetch that throws stores nothing.
        val text = if (update) client.request(url).also { productLists[source] = it } else productLists.getOrPut(source) { client.request(url) }
        return blueprintProducts(text, source, refused)
    }

    private fun blueprintProducts(text: String, source: Int, refused: (TicketingException) -> Unit): List<Product> {
        // One instant is used for the whole list, so every blueprint is judged against the same
        // time.
        val now = DateTime().epochMillis
        // Text that is not a JSON array fails the whole call; only single elements that do not
        // decode are reported, by their index in the array, and dropped. The survivors are kept
        // when validFrom ≤ now < validUntil, and a missing validUntil never ends, so a blueprint
        // from 100 to 200 is kept at 100 and dropped at 200. They are built in the language
        // current at this call and sorted by sort.
        return jsonTicketingParserEncodingDefaults.parseToJsonElement(text).jsonArray.mapIndexedNotNull { i, element ->
            try {
                jsonTicketingParserEncodingDefaults.decodeFromJsonElement(ParentProductBlueprint.serializer(), element)
            } catch (e: Exception) {
                log.error("products") { "blueprint $i refused: ${e.message}" }
                refused(TicketingException(422, "blueprint $i refused: ${e.message}"))
                null
            }
        }.filter { it.validFrom.epochMillis <= now && (it.validUntil?.let { until -> now < until.epochMillis } ?: true) }
            .map { it.toProduct(language, source) }
            .sortedBy { it.sort }
    }

    /** The faults that stand against buying [product] directly or from trip results; none when it can be bought. */
    fun validateProduct(product: Product, isDirectPurchase: Boolean): List<String> {
        val faults = mutableListOf<String>()
        // A product whose source is FromJP, checked with isDirectPurchase true, gets "<name> is
        // not sold directly".
        if ((product.source == Product.Source_DirectPurchase) != isDirectPurchase) {
            faults += if (isDirectPurchase) "${product.name} is not sold directly" else "${product.name} is not sold from trip results"
        }
        if (product.childProducts.isNotEmpty() && product.selectedChild == null) faults += "no child product chosen"
        // An option without a value is a fault, and where values are offered, a value outside them
        // is one too. With values ["1","2"], "3" is refused; with none offered, any non-null value
        // passes.
        product.configurableOptions.filter { it.value == null || it.values.isNotEmpty() && it.value !in it.values }
            .forEach { faults += "option ${it.key} not chosen" }
        // The data-form faults are appended, so both kinds come back in one list.
        return faults + validateProductDataForm(product)
    }

    /** The faults of the product's data form (its required custom options): each missing or malformed entry. */
    fun validateProductDataForm(form: Product): List<String> = form.customRequiredOptions.mapNotNull {
        val value = it.value?.toString()
        when {
            // Blank text counts as missing, so "  " is as bad as null.
            value.isNullOrBlank() -> "${it.key} missing"
            // A date option must parse as ISO yyyy-MM-dd; a value such as "tomorrow" fails.
            it.type == "date" && runCatching { LocalDate.parse(value) }.isFailure -> "${it.key} is no date"
            else -> null
        }
    }

    /**
     * Checks only the source and the data form, not the chosen child or the other options.
     */
    fun isDirectlyPurchasable(form: Product) = form.source == Product.Source_DirectPurchase && validateProductDataForm(form).isEmpty()

    fun isFromTripResultPurchasable(form: Product) = form.source == Product.Source_FromJP && validateProductDataForm(form).isEmpty()

    fun getShoppingCart() = cart

    /**
     * Runs change on the current cart under the lock and keeps its result; if change throws, the
     * cart stays as it was.
     */
    private fun updateCart(change: (ShoppingCart) -> ShoppingCart) = synchronized(this) { change(cart).also { cart = it } }

    /** Adds [product] when it can be bought as it stands, at its chosen child's price. */
    fun addToShoppingCart(product: Product): ShoppingCart {
        // The purchase mode comes from the product's own source, so the source check cannot fail
        // here; only the choices and the data form can.
        val faults = validateProduct(product, product.source == Product.Source_DirectPurchase)
        if (faults.isNotEmpty()) throw TicketingException(422, faults.joinToString("; "))
        // Sets the price on the given product object itself; with no child chosen it becomes null.
        product.actualPrice = product.selectedChild?.price
        // Every add gets a fresh UUID, so adding the same product twice gives two items.
        return updateCart { it.copy(items = it.items + ShoppingCartItem(UUID.randomUUID().toString(), product)) }
    }

    /**
     * The presence check runs inside the lock, so its 404 leaves the cart unchanged.
     */
    fun removeItemFromShoppingCart(item: ShoppingCartItem) = updateCart { cart ->
        if (cart.items.none { it.id == item.id }) throw TicketingException(404, "item ${item.id} is not in the cart")
        cart.copy(items = cart.items.filter { it.id != item.id })
    }

    fun clearShoppingCart() = updateCart { ShoppingCart() }

    /** Asks the shop for the voucher [code]; the cart takes it. */
    fun validateVoucherCode(code: String): ShoppingCart {
        // The shop is asked before the lock is taken; if the request or decoding throws, the cart
        // is not touched.
        val voucher = json.decodeFromString(Voucher.serializer(), shop.request("vouchers/" + encode(code)))
        return updateCart { it.copy(voucher = voucher) }
    }

    fun clearVoucher() = updateCart { it.copy(voucher = null) }

    /** Orders the cart at the shop; the shop's order payload. */
    fun purchaseShoppingCart(): String {
        // Each option's value goes as text, with null kept as null, and a product without a chosen
        // child sends an empty child id.
        val items = cart.items.map { item ->
            OrderItem(item.product.efaId, item.product.selectedChild?.efaId ?: "", item.product.allProductOptions().associate { it.key to it.value?.toString() })
        }
        // The cart is left as it is here; sendCreateOrderResultPayload below clears it, and only
        // once its request has returned.
        return shop.request("orders", "POST", body(OrderRequest.serializer(), OrderRequest(items, cart.voucher?.code)))
    }

    /** Hands the payment's outcome for an order to the shop, which completes the order; the cart is then done. */
    fun sendCreateOrderResultPayload(payload: String) = shop.request("orders/result", "POST", payload.toByteArray()).also { clearShoppingCart() }

    /** Sends a check-in/check-out order; the shop's answer. */
    fun sendCreateCiBoOrderPayload(payload: String) = shop.request("cibo-orders", "POST", payload.toByteArray())

    fun getPurchasedTickets(fromDate: String, toDate: String, index: Int, maxNumber: Int) = tickets("from" to fromDate, "to" to toDate, "index" to index, "max" to maxNumber)

    fun getPurchasedTicketsV2(fromDate: String?, toDate: String?, index: Int?, maxNumber: Int?, timeFilterMask: Int, ticketFilterMask: Int) =
        tickets("from" to fromDate, "to" to toDate, "index" to index, "max" to maxNumber, "timeFilter" to timeFilterMask, "ticketFilter" to ticketFilterMask)

    /**
     * Null entries are dropped: getPurchasedTicketsV2 with only the masks 1 and 2 set asks for
     * "tickets?timeFilter=1&ticketFilter=2".
     */
    private fun tickets(vararg query: Pair<String, Any?>) =
        shop.request("tickets?" + query.filter { it.second != null }.joinToString("&") { it.first + "=" + encode(it.second.toString()) })

    fun requestBarcode(id: Long) = shop.request("tickets/$id/barcode")

    fun sendCancelSubscriptionRequest(ticketId: String) = shop.request("tickets/${encode(ticketId)}/cancel", "POST")

    /** Sends a permit's image to the shop; the shop's answer carries the permit's id. */
    fun uploadPermit(image: ByteArray) = shop.request("permits", "POST", image, "application/octet-stream")

    /** The shop's products bought elsewhere, fetched once and kept; [update] fetches again. */
    fun getExternalProductList(update: Boolean): List<Product> {
        // The external list shares the product-list cache under EXTERNAL.
        val text = if (update) shop.request("products/external").also { productLists[EXTERNAL] = it } else productLists.getOrPut(EXTERNAL) { shop.request("products/external") }
        // Unlike the other lists, the first blueprint that cannot be read throws and ends the
        // whole call. The rest are marked as purchasable externally and carry the direct-purchase
        // source.
        return blueprintProducts(text, Product.Source_DirectPurchase) { throw it }.map { it.copy(canBePurchasedExternally = true) }
    }

    /** The product a ride on the credit ticket [creditMyTicket] stands for, with that ticket as its main ticket. */
    fun getProductFromCredit(creditMyTicket: String): Product {
        val ticket = json.decodeFromString(MyTicket.serializer(), creditMyTicket)
        // A credit of 0 or below is refused with 422.
        if (ticket.credit < 1) throw TicketingException(422, "ticket ${ticket.id} has no credit left")
        // Uses the cached direct list without fetching it again and ignores blueprints that cannot
        // be read.
        val products = getDirectProducts(false) {}
        // Takes two lookups: the ticket's product names its credit product in creditRestrictions,
        // and that product is then found in the same list. For a ticket of product A whose credit
        // product is B, the result is B.
        val efaId = products.firstOrNull { it.efaId == ticket.productEfaId }?.creditRestrictions?.creditProductEfaId
            ?: throw TicketingException(404, "${ticket.productEfaId} gives no credit")
        val product = products.firstOrNull { it.efaId == efaId } ?: throw TicketingException(404, "no product $efaId")
        // The ticket's id as text and its validity become the product's main ticket detail.
        return product.also { it.mainTicketDetail = TicketDetail(ticket.id.toString(), ticket.validFrom, ticket.validUntil) }
    }

    /**
     * The flag is set on each read; the file keeps the products as they were added.
     */
    fun getFavouriteProducts() = load(FAVOURITES).map { it.product.also { p -> p.isFavourite = true } }

    /** Keeps [product] as a favourite (once per product). */
    fun addFavouriteProduct(product: Product, userId: Long): List<Product> {
        // Entries are keyed by the product's efaId, so adding it again replaces the old entry and
        // leaves one per product.
        store(FAVOURITES, load(FAVOURITES).filter { it.id != product.efaId } + SavedProduct(product.efaId, userId, product))
        return getFavouriteProducts()
    }

    fun deleteFavouriteProduct(product: Product): List<Product> {
        // Throws 404 when the product is not a favourite.
        delete(FAVOURITES, product.efaId)
        return getFavouriteProducts()
    }

    /** Keeps [product], bought elsewhere, under a new id. */
    fun saveExternalProduct(product: Product, userId: Long) =
        SavedProduct(UUID.randomUUID().toString(), userId, product).also { store(EXTERNAL_SAVED, load(EXTERNAL_SAVED) + it) }

    /**
     * saveExternalProduct appends without checking for duplicates, each entry with a new UUID as
     * its id.
     */
    fun getSavedExternalProducts() = load(EXTERNAL_SAVED)

    fun deleteSavedExternalProduct(externalMyTicketId: String): List<SavedProduct> {
        delete(EXTERNAL_SAVED, externalMyTicketId)
        return load(EXTERNAL_SAVED)
    }

    private val saved: KSerializer<List<SavedProduct>> = ListSerializer(SavedProduct.serializer())

    /**
     * A missing file reads as an empty list; a file that does not decode throws.
     */
    private fun load(name: String) = File(storeDirectory, name).takeIf { it.exists() }?.let { json.decodeFromString(saved, it.readText()) } ?: emptyList()

    /**
     * Writes the whole list over the file each time.
     */
    private fun store(name: String, products: List<SavedProduct>) = synchronized(this) { File(storeDirectory, name).writeText(json.encodeToString(saved, products)) }

    private fun delete(name: String, id: String) {
        val products = load(name)
        // Throws 404 and leaves the file unchanged when the id is not stored.
        if (products.none { it.id == id }) throw TicketingException(404, "no saved product $id")
        store(name, products.filter { it.id != id })
    }

    private fun <T> body(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value).toByteArray()

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private companion object {
        // Key of the external product list in productLists.
        const val EXTERNAL = -1
        const val FAVOURITES = "ticketing-favourites.json"
        const val EXTERNAL_SAVED = "ticketing-external-products.json"
    }
}
