/*
 * Takes the fetched category tree and stores it as the fragment's product source. Its products are
 * merged into the fragment's list through the loader callback's shared add, and then the screen is
 * made ready for adding.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import de.rendavia.mticket.peer.product.SeasonTicketFetcher;
import de.rendavia.mticket.request.category.CategoryTreeResponse;

/** The fetcher's callback: keeps the category tree, adds its products, enables the add button and ends the progress. */
final class SeasonTicketFetcherCallback implements SeasonTicketFetcher.Callback {
    private final SeasonTicketManagementFragment fragment;

    SeasonTicketFetcherCallback(SeasonTicketManagementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFetched(CategoryTreeResponse response) {
        fragment.productSource = response;
        SeasonTicketLoaderCallback.add(fragment, response.getProducts());
        // The fetch can finish after the fragment has left the screen. In that case the data is
        // kept but the navigation and progress views are left alone.
        if (fragment.isAdded()) {
            fragment.getNavigationController().setActionButtonEnabled(true);
            fragment.updateProgressBar(false, "");
        }
    }
}
