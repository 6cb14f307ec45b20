/*
 * A serializable product model that holds pricing, option lists, child products and credit data,
 * and round-trips through JSON using one shared Json instance. The var fields (actual price,
 * ticket detail, active or selected child, favourite flag) can change after decoding.
 * allProductOptions merges the three option lists.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail

@Serializable
data class Product(
    val tariff: String? = "",

    val efaId: String = "",
    val description: String = "",
    val name: String = "",
    val shortDescription: String = "",
    val isHidden: Boolean = false,
    val fromPrice: Price? = null,

    var actualPrice: Price? = null,

    val configurableOptions: List<ProductOption<*>>,
    val customRequiredOptions: List<ProductOption<*>>,
    val customOptionalOptions: List<ProductOption<*>>,
    val childProducts: List<ChildProduct>,

    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val creditRestrictions: CreditRestrictions? = null,
    val ticketDependencies: List<TicketDependency>? = null,

    val bonusTickets: List<TicketDependency>? = null,

    val source: Int = 0
) {
    // Serialized, but not part of equals/hashCode/copy
    var customProperties: JsonObject = JsonObject(mapOf())

    /**
     * Uses the same Json instance as fromJson, so its output can be decoded back by fromJson.
     */
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object {

        // These are values for source, whose default of 0 equals this constant.
        val Source_DirectPurchase = 0

        val Source_FromJP = 1

        fun fromJson(str: String): Product {
            return jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
        }
    }

    /**
     * Keeps list order (configurable, then required, then optional) and does not remove
     * duplicates; an empty list comes back when all three are empty.
     */
    internal fun allProductOptions(): List<ProductOption<*>> {
        return listOf(configurableOptions, customRequiredOptions, customOptionalOptions).flatten()
    }

}
