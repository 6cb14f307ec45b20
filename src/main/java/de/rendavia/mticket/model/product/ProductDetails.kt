/*
 * Subclasses supply the product identifier, and the fields default to an empty list. Field's
 * properties are JvmField so Java reads them directly. Any of them may be null, and required
 * defaults to false.
 */
package de.rendavia.mticket.model.product

/** What a product form is built from: the product's identity and its form fields. */
abstract class ProductDetails {
    abstract val productIdentifier: ProductIdentifier2
    var fields: List<Field> = ArrayList()

    /** One form field: its key in the form's values, label, input type (text, number, date) and whether it must be filled. */
    data class Field(
        @JvmField val key: String? = null,
        @JvmField val label: String? = null,
        @JvmField val type: String? = null,
        @JvmField val required: Boolean = false,
    )
}
