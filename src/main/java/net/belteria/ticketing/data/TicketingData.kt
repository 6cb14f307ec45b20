/*
 * Declares the serializable records for the cart, orders, issued tickets and products saved on the
 * device; only ShoppingCart computes anything.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product

/** A voucher the shop knows: it takes [percent] off the cart. */
@Serializable
data class Voucher(val code: String, val percent: Int)

@Serializable
data class ShoppingCartItem(val id: String, val product: Product)

/**
 * total is computed once, when the cart is built, using whole-cent arithmetic. Items of 600 and
 * 399 with 15 percent give 999 - 14985 / 100 = 999 - 149 = 850, so the discount rounds down. An
 * item without an actual price adds 0.
 */
@Serializable
data class ShoppingCart(val items: List<ShoppingCartItem> = emptyList(), val voucher: Voucher? = null) {
    /** The items' prices less the voucher's percentage. */
    val total = Price(items.sumOf { it.product.actualPrice?.amount ?: 0 }.let { it - it * (voucher?.percent ?: 0) / 100 })
}

/** One item of an order: the product, the child product chosen and every option's value. */
@Serializable
data class OrderItem(val productEfaId: String, val childEfaId: String, val options: Map<String, String?>)

@Serializable
data class OrderRequest(val items: List<OrderItem>, val voucherCode: String?)

/** A ticket the shop issued, as far as a credit needs it: [credit] rides are left. */
@Serializable
data class MyTicket(val id: Long, val productEfaId: String, val validFrom: String? = null, val validUntil: String? = null, val credit: Int = 0)

/** A product kept on the device (a favourite, or an external product under its own id) with the user it was saved for (-1: none). */
@Serializable
data class SavedProduct(val id: String, val userId: Long, val product: Product)
