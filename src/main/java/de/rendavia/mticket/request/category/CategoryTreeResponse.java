package de.rendavia.mticket.request.category;

import de.rendavia.mticket.model.category.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's category tree, as stored in the CATEGORIES_TREE preference.
 */
public final class CategoryTreeResponse {
    private List<TreeNode> categories = new ArrayList<>();

    public List<TreeNode> getCategories() {
        return categories;
    }
}
