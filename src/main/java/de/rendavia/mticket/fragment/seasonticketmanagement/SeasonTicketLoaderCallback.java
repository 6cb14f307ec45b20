/*
 * Merges the loaded products into the season ticket fragment's list. It uses the same add as the
 * fetcher callback, so both sources fill one list.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.peer.product.SeasonTicketLoader;

import java.util.List;

/** The loader's callback: adds the stored season products to the fragment's list. */
final class SeasonTicketLoaderCallback implements SeasonTicketLoader.Callback {
    private final SeasonTicketManagementFragment fragment;

    SeasonTicketLoaderCallback(SeasonTicketManagementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoaded(List<ProductEntry> products) {
        add(fragment, products);
    }

    /** Adds the products the fragment's list lacks; the loader's and the fetcher's results may come in either order. */
    static void add(SeasonTicketManagementFragment fragment, List<ProductEntry> products) {
        for (ProductEntry product : products) {
            // contains relies on ProductEntry's equals, so a product already there from the other
            // source is skipped. If the loader gives A, B and the fetcher A, C, the list ends as
            // A, B, C.
            if (!fragment.products.contains(product)) {
                fragment.products.add(product);
            }
        }
        // Refreshes the whole list every time, even when nothing was added.
        fragment.adapter.notifyDataSetChanged();
    }
}
