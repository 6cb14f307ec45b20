/*
 * Holds one ticket's meta data as TicketMeta stores it and decodes its two JSON strings lazily.
 * getProductIdentifier throws when no identifier was decoded, and getTopSellerNextAction throws on
 * an empty list, the two cases TicketRemovalFilter returns true for; getTicketState pairs the
 * ticket with the current Clock time.
 */
package de.rendavia.mticket.model.ticket

import android.content.Context
import de.rendavia.mticket.common.Clock
import de.rendavia.mticket.common.GsonProvider
import de.rendavia.mticket.model.product.ProductFieldValues
import de.rendavia.mticket.model.product.ProductIdentifier2

/** A purchased ticket as kept in the ticket_meta table; times in milliseconds. */
class BaseTicketMeta(
    val metaId: String,
    val purchaseId: String,
    val backendKey: String,
    val title: String? = null,
    val description: String? = null,
    val customerCode: String? = null,
    val validityBegin: Long = 0,
    val validityEnd: Long = 0,
    val purchaseDatetime: Long = 0,
    /** The ProductFieldValues the ticket was bought with, as JSON. */
    val parameters: String? = null,
    /** The ticket's NextActions, as a JSON list. */
    val nextActions: String? = null,
) {
    /**
     * Parsed by Gson on first read, then kept; null parameters give null, and malformed JSON
     * throws from the read itself.
     */
    val fieldValues: ProductFieldValues? by lazy {
        GsonProvider.getGson().fromJson(parameters, ProductFieldValues::class.java)
    }

    val nextActionList: List<NextAction> by lazy {
        // Gson returns null for null nextActions, which ?: turns into an empty list, so this is
        // never null.
        GsonProvider.getGson().fromJson(nextActions, Array<NextAction>::class.java)?.toList() ?: emptyList()
    }

    /** The product the ticket was bought as; only for a ticket whose field values name one. */
    fun getProductIdentifier(): ProductIdentifier2 = ProductIdentifier2(fieldValues!!.identifier.identifier)

    /** The action a personal top seller offers: the ticket's first next action. */
    fun getTopSellerNextAction(): NextAction = nextActionList.first()

    /** The ticket's state now, for the header with this id. */
    fun getTicketState(context: Context, headerId: Int): TicketStateInfo =
        TicketStateInfo(context, this, headerId, Clock.getTime())
}
