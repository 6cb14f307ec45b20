package net.belteria.ticketing

import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.jsonArray
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.blueprint.toProduct
import net.belteria.ticketing.http.HttpClient
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.shop.ShopBackend

/** The ticketing operations. They block on the network, so callers run them off the main thread. */
class TicketManager internal constructor(
    customerKey: String,
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    private val directProductListUrl: String,
    private val fromTripProductListUrl: String
) {
    private val log = Logging.logger("ticketing")
    private val shop = HttpClient(shopBackend.url, customerKey) { token() }
    private val efa = HttpClient(efaBackend.url, customerKey) { null }
    private val productLists = ConcurrentHashMap<Int, String>()

    @Volatile private var token: String? = null
    @Volatile private var tokenValidUntil = 0L

    /** The language code of product texts. */
    @Volatile var language = "de"

    fun login(token: String, validForMillis: Long) {
        this.token = token
        tokenValidUntil = System.currentTimeMillis() + validForMillis
        log.debug("login") { "token valid for $validForMillis ms" }
    }

    fun logout() {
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
        val text = if (update) client.request(url).also { productLists[source] = it } else productLists.getOrPut(source) { client.request(url) }
        val now = DateTime().epochMillis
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
        if ((product.source == Product.Source_DirectPurchase) != isDirectPurchase) {
            faults += if (isDirectPurchase) "${product.name} is not sold directly" else "${product.name} is not sold from trip results"
        }
        if (product.childProducts.isNotEmpty() && product.selectedChild == null) faults += "no child product chosen"
        product.configurableOptions.filter { it.value == null || it.values.isNotEmpty() && it.value !in it.values }
            .forEach { faults += "option ${it.key} not chosen" }
        return faults + validateProductDataForm(product)
    }

    /** The faults of the product's data form (its required custom options): each missing or malformed entry. */
    fun validateProductDataForm(form: Product): List<String> = form.customRequiredOptions.mapNotNull {
        val value = it.value?.toString()
        when {
            value.isNullOrBlank() -> "${it.key} missing"
            it.type == "date" && runCatching { LocalDate.parse(value) }.isFailure -> "${it.key} is no date"
            else -> null
        }
    }

    fun isDirectlyPurchasable(form: Product) = form.source == Product.Source_DirectPurchase && validateProductDataForm(form).isEmpty()

    fun isFromTripResultPurchasable(form: Product) = form.source == Product.Source_FromJP && validateProductDataForm(form).isEmpty()
}
