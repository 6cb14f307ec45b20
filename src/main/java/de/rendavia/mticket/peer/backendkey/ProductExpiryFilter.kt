/*
 * CategoryTree.filterValidAt runs once, at construction, with now in milliseconds; each invoke
 * then only checks the product against that result, so one instance judges every product at the
 * same time.
 */
package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.model.category.tree.CategoryTree
import de.rendavia.mticket.model.category.tree.TreeNode
import de.rendavia.mticket.model.product.ProductEntry
import java.util.Date

/** True for a product that is not an item of the category tree valid at [now]. */
class ProductExpiryFilter(now: Date, categoryTree: List<TreeNode>) : (ProductEntry) -> Boolean {
    private val validTree = CategoryTree.filterValidAt(categoryTree, now.time)

    override fun invoke(product: ProductEntry): Boolean =
        !CategoryTree.containsItem(validTree, product.productIdentifier)
}
