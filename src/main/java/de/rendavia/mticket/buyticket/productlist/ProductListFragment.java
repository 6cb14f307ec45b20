/*
 * Shows the products a category tree response offers, keeping only those found in the categories
 * valid at the current time. The filtering happens once, in the constructor. onCreateView lists
 * the kept products' names in response order, and a tap opens a StorableProductFragment for the
 * product at that position. The bar shows only the headline, without an action button.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.common.Clock;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.model.category.tree.CategoryTree;
import de.rendavia.mticket.model.category.tree.TreeNode;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.request.category.CategoryTreeResponse;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the products the category tree holds valid now; a tap opens the product's form as a new season ticket. */
public class ProductListFragment extends TickeosBaseFragment {
    private final List<ProductEntry> products = new ArrayList<>();

    /**
     * Leaves the product list empty, so the screen shows no rows.
     */
    public ProductListFragment() {
    }

    public ProductListFragment(CategoryTreeResponse response) {
        // Validity is judged once, at construction, so a category that becomes valid or expires
        // later does not change the list.
        List<TreeNode> valid = CategoryTree.filterValidAt(response.getCategories(), Clock.getTime());
        for (ProductEntry product : response.getProducts()) {
            if (CategoryTree.containsItem(valid, product.getProductIdentifier())) {
                products.add(product);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.tickeos_fragment_product_list, container, false);
        List<String> names = new ArrayList<>();
        for (ProductEntry product : products) {
            names.add(product.getName());
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        // position indexes products directly because names was built from that list in the same
        // order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            StorableProductFragment form = new StorableProductFragment();
            form.initArguments().putParcelable(StorableProductFragment.ARG_PRODUCT, products.get(position));
            getEosFragmentManager().addFragment(form, "StorableProductFragment");
        });
        return list;
    }

    @Override
    protected void setupNavigation() {
        // clear() first drops the previous screen's action button, so apply() hides it.
        getNavigationController().clear();
        getNavigationController().setTitle(R.string.headline_product_list);
        getNavigationController().apply();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
