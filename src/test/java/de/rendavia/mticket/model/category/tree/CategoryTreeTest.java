/*
 * Builds a two-level category tree from a category tree response through Gson and checks the
 * static queries of CategoryTree on it: flattening categories, collecting items in tree order,
 * finding categories and items by identifier, filtering by a point in time, and attaching product
 * entries to item nodes. The tree holds Zones with Day inside it; Day holds p1 valid from 0 to
 * 100, Zones also holds p2 valid from 50 with no end, and p3 sits at the top level with no
 * validity.
 */
package de.rendavia.mticket.model.category.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.category.data.Category;
import de.rendavia.mticket.model.category.data.CategoryIdentifier;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.product.ProductIdentifier2;
import de.rendavia.mticket.request.category.CategoryTreeResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class CategoryTreeTest {

    private static ProductIdentifier2 id(String id) {
        return new ProductIdentifier2(id);
    }

    private static String names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        categories.forEach(c -> names.add(c.getName()));
        return names.toString();
    }

    /**
     * Lists the product identifiers of every item node that collectItems finds, in tree order.
     */
    private static String items(List<TreeNode> tree) {
        List<String> ids = new ArrayList<>();
        CategoryTree.collectItems(tree).forEach(p -> ids.add(p.getIdentifier()));
        return ids.toString();
    }

    @Test
    public void queriesATreeOfTwoLevels() {
        List<TreeNode> tree = GsonProvider.getGson().fromJson("{'categories': ["
                + "{'category': {'identifier': {'id': 'zones', 'type': 'C'}, 'name': 'Zones'}, 'children': ["
                + "  {'category': {'identifier': {'id': 'day', 'type': 'C'}, 'name': 'Day'}, 'children': ["
                + "    {'productIdentifier': {'identifier': 'p1'}, 'validity': {'from': 0, 'to': 100}}]},"
                + "  {'productIdentifier': {'identifier': 'p2'}, 'validity': {'from': 50}}]},"
                + "{'productIdentifier': {'identifier': 'p3'}}]}", CategoryTreeResponse.class).getCategories();
        // day differs from the identifier day/C only in case, and the set holding one element
        // shows equals and hashCode ignore case.
        CategoryIdentifier day = new CategoryIdentifier("DAY", "c");
        assertEquals(1, new HashSet<>(Arrays.asList(day, new CategoryIdentifier("day", "C"))).size());

        assertEquals("[Zones, Day]", names(CategoryTree.flattenCategories(tree)));
        assertEquals("[p1, p2, p3]", items(tree));
        assertTrue(CategoryTree.containsItem(tree, id("p1")));
        assertFalse(CategoryTree.containsItem(tree, id("p9")));
        assertEquals("Zones", CategoryTree.findCategory(tree, new CategoryIdentifier("zones", "C")).getName());
        // Day sits one level down and findCategory returns null for it, while getItemsOfCategory
        // on the next line still reaches it.
        assertNull(CategoryTree.findCategory(tree, day));
        assertEquals("[p1]", items(CategoryTree.getItemsOfCategory(tree, day)));
        assertEquals("[Day]", names(CategoryTree.findCategoriesOfItem(tree, id("p1"))));
        // p3 belongs to no category, so the result is empty.
        assertEquals("[]", names(CategoryTree.findCategoriesOfItem(tree, id("p3"))));
        // At 60, p1 (0 to 100) and p2 (from 50) are valid and p3, having no validity, is dropped;
        // at 100 p1 is dropped too, so the to bound is exclusive, yet the emptied Day category
        // stays in the tree.
        assertEquals("[p1, p2]", items(CategoryTree.filterValidAt(tree, 60)));
        assertEquals("[Zones, Day]", names(CategoryTree.flattenCategories(CategoryTree.filterValidAt(tree, 100))));
        assertEquals("[p2]", items(CategoryTree.filterValidAt(tree, 100)));

        ProductEntry p1 = new ProductEntry(id("p1"), "Day ticket");
        // Each item node gets the entries with its identifier; p4 matches no node and is dropped.
        CategoryTree.attachItems(tree, Arrays.asList(p1, new ProductEntry(id("p4"), "Other")));
        ItemNode item = (ItemNode) CategoryTree.getItemsOfCategory(tree, day).get(0);
        assertEquals(Arrays.asList(p1), item.getProductEntries());
    }
}
