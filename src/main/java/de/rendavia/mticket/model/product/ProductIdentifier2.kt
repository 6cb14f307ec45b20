package de.rendavia.mticket.model.product

/** A product's identifier as stored in the product table and named in the category tree. */
data class ProductIdentifier2(val identifier: String)
