package de.rendavia.mticket.model.product

/** One row of the product table. */
data class ProductEntry(val productIdentifier: ProductIdentifier2, val name: String?)
