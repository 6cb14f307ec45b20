/*
 * Models the category tree read from JSON with Gson. Every TreeNode passes through the
 * Deserializer, which picks the concrete class by whether a key is present. Category nodes carry
 * their children. Item nodes carry a product identifier, a validity window and product entries
 * attached after parsing.
 */
package de.rendavia.mticket.model.category.tree

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import de.rendavia.mticket.model.category.data.Category
import de.rendavia.mticket.model.product.ProductEntry
import de.rendavia.mticket.model.product.ProductIdentifier2
import java.lang.reflect.Type

/** A node of the category tree: a category with children, or an item (a product). */
@JsonAdapter(TreeNode.Deserializer::class)
abstract class TreeNode {
    /** A JSON node with a "category" is a category node, any other an item node. */
    class Deserializer : JsonDeserializer<TreeNode> {
        /**
         * Hands back to the context with the concrete class, so that class's fields are read in
         * the normal way. An element that is not an object makes asJsonObject throw.
         */
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): TreeNode =
            context.deserialize(
                json,
                if (json.asJsonObject.has("category")) CategoryNode::class.java else ItemNode::class.java
            )
    }
}

class CategoryNode(val category: Category? = null) : TreeNode() {
    var children: List<TreeNode> = ArrayList()
}

class ItemNode(val productIdentifier: ProductIdentifier2? = null, val validity: Validity? = null) : TreeNode() {
    /**
     * Gson skips transient fields, so the attached entries are never read from or written to JSON;
     * attachProductEntry fills them.
     */
    @Transient
    val productEntries: MutableList<ProductEntry> = ArrayList()

    fun attachProductEntry(entry: ProductEntry) {
        productEntries.add(entry)
    }
}

/** Milliseconds from which (inclusive) and until which (exclusive) an item is valid; null: open. */
data class Validity(val from: Long? = null, val to: Long? = null) {
    /**
     * With from 1000 and to 2000, times 1000 and 1999 are valid and 2000 is not. When both are
     * null, every time is valid.
     */
    fun isValidAt(now: Long): Boolean = (from == null || from <= now) && (to == null || now < to)
}
