/*
 * The personal top-seller table is rebuilt from stored tickets. Tickets are filtered first, and
 * their products are looked up. Those products are then filtered against the current time and the
 * category tree cached in shared preferences. Tickets whose product did not survive are dropped.
 * The remaining tickets are ranked by next-action label under the active backend's key, and the
 * table is cleared, refilled and refreshed.
 */
package de.rendavia.mticket.peer.backendkey

import android.content.Context
import de.rendavia.mticket.common.Clock
import de.rendavia.mticket.common.GsonProvider
import de.rendavia.mticket.database.DatabaseProvider
import de.rendavia.mticket.model.product.ProductEntry
import de.rendavia.mticket.model.product.ProductIdentifier2
import de.rendavia.mticket.model.product.RankedProduct
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.peer.product.PersonalTopSeller
import de.rendavia.mticket.peer.product.Product
import de.rendavia.mticket.request.category.CategoryTreeResponse
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey
import de.rendavia.mticket.sharedprefs.SharedPrefsReader
import java.math.BigDecimal
import java.math.RoundingMode

object RankedProductSync {
    @JvmStatic
    fun syncRankedProducts(context: Context) {
        val ticketMetaList = TicketMeta(DatabaseProvider.getInstance(context)).tickets
        val personalTopSeller = PersonalTopSeller(DatabaseProvider.getInstance(context))
        val product = Product(DatabaseProvider.getInstance(context))
        val categoriesTreeJSON = SharedPrefsReader.getString(
            context,
            MobileShopPrefKey.CATEGORIES_TREE,
            "{}"
        )
        // If no tree is stored, the default "{}" is parsed as an empty JSON object instead of
        // failing.
        val categoryTree = GsonProvider.getGson()
            .fromJson(categoriesTreeJSON, CategoryTreeResponse::class.java)
            .getCategories()
        ticketMetaList.removeAll(TicketRemovalFilter())
        val ticketProductIDs = ArrayList<ProductIdentifier2>(ticketMetaList.size)
        for (meta in ticketMetaList) {
            ticketProductIDs.add(meta.getProductIdentifier())
        }
        val productsList: MutableList<ProductEntry> =
            product.findProductEntries(ticketProductIDs)
        productsList.removeAll(ProductExpiryFilter(Clock.now(), categoryTree))
        // Only tickets whose product identifier matches an entry left after the expiry filter are
        // kept. The identifier list is rebuilt for every ticket tested.
        ticketMetaList.removeAll { ticket: BaseTicketMeta ->
            val cleanTicketProducts: MutableList<ProductIdentifier2?> =
                ArrayList<ProductIdentifier2?>(productsList.size)
            for (productEntry in productsList) {
                cleanTicketProducts.add(productEntry.productIdentifier)
            }
            !cleanTicketProducts.contains(ticket.getProductIdentifier())
        }
        val namespace = BackendKeySourceFactory.select().getBackendKey()
        val insertions: MutableList<RankedProduct> =
            this.buildRankedProducts(ticketMetaList, namespace)
        // Clearing before insertAll means the table holds only this run's rankings, and refresh is
        // called only after both steps.
        personalTopSeller.clear()
        personalTopSeller.insertAll(insertions)
        PersonalTopSeller.refresh(context)
    }

    @JvmStatic
    private fun buildRankedProducts(
        ticketMetaList: List<BaseTicketMeta>,
        namespace: String,
    ): MutableList<RankedProduct> {
        val products: MutableMap<String, RankedProduct> = HashMap()
        val divisor = BigDecimal.ONE
        // Starting at 2 gives the first ticket a share of 1/2. For labels A, B, A in that order, A
        // gets 0.5 + 0.25 = 0.75 and B gets 0.3333333333.
        var counter = 2
        // Each ticket adds 1 / (position + 2) to the rank of its next action label.
        for (ticket in ticketMetaList) {
            val entryKey: String = ticket.getTopSellerNextAction().label
            val counterValue = BigDecimal(counter)
            val rankedProduct = RankedProduct(ticket, namespace, entryKey)
            // For a repeated label, the new RankedProduct built from the current ticket replaces
            // the stored one and takes its rank plus this ticket's share. Each label therefore
            // keeps one entry, tied to its last ticket.
            if (products.containsKey(entryKey)) {
                val tempRank: BigDecimal? =
                    products[entryKey]?.getRank()?.add(divisor.divide(counterValue, 10, RoundingMode.HALF_UP))
                rankedProduct.setRank(tempRank)
                products.remove(entryKey)
            } else {
                rankedProduct.setRank(divisor.divide(counterValue, 10, RoundingMode.HALF_UP))
            }
            counter++
            products[entryKey] = rankedProduct
        }

        // HashMap iteration order is unspecified, so the returned list is not sorted by rank.
        val insertions: MutableList<RankedProduct> = ArrayList<RankedProduct>(products.size)
        for (entry in products.entries) {
            insertions.add(entry.value)
        }
        return insertions
    }
}
