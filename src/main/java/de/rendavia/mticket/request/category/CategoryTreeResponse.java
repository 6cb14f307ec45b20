/*
 * Gson target for the category tree. The lists start empty, so a key missing from the JSON leaves
 * an empty list rather than null. The getters return the lists themselves.
 */
package de.rendavia.mticket.request.category;

import de.rendavia.mticket.model.category.tree.TreeNode;
import de.rendavia.mticket.model.product.ProductEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's category tree, as stored in the CATEGORIES_TREE preference, with the products it names.
 */
public final class CategoryTreeResponse {
    private List<TreeNode> categories = new ArrayList<>();
    private List<ProductEntry> products = new ArrayList<>();

    public List<TreeNode> getCategories() {
        return categories;
    }

    public List<ProductEntry> getProducts() {
        return products;
    }
}
