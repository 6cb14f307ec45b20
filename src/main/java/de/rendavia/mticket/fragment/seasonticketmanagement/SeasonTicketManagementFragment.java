/*
 * Lists the season-ticket configurations saved in customer storage under "season_ticket" and
 * offers an action button that opens a product list for adding one. The adapter is bound once in
 * onCreateView to the seasonTickets and products lists, which are later cleared and refilled in
 * place, so notifyDataSetChanged is enough to refresh it. onStart reloads the stored entries on
 * every start. While no product source is set, it also clears the products, disables the action
 * button, and starts a loader and a fetcher whose callbacks hold this fragment.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.model.seasonticket.SeasonTicketEntry;
import de.rendavia.mticket.peer.product.SeasonTicketLoader;
import de.rendavia.mticket.peer.product.SeasonTicketFetcher;
import de.rendavia.mticket.request.category.CategoryTreeResponse;
import de.rendavia.mticket.tracking.TrackingManager;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class SeasonTicketManagementFragment extends TickeosBaseFragment implements View.OnClickListener {
    private TextView emptyText;
    /**
     * adapter, productSource and products have package access; the view fields and loader are
     * private.
     */
    SeasonTicketAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * While this is null, each onStart restarts product loading; onClick passes it unchanged to
     * the product list, even when it is still null.
     */
    CategoryTreeResponse productSource;
    private SeasonTicketLoader productLoader;
    /**
     * The same list instance is shared with the adapter, so it must be cleared and refilled rather
     * than replaced, or the adapter would keep showing the old list.
     */
    private List<SeasonTicketEntry> seasonTickets = new ArrayList<>();
    List<ProductEntry> products = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_season_ticket_management, container, false);
        this.mProgressbarHorizontal = rootView.findViewById(R.id.progressbar_horizontal);
        this.recyclerView = rootView.findViewById(R.id.tickeos_season_ticket_recycler);
        // Content changes do not resize the RecyclerView, which saves layout passes when items
        // change.
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.scrollToPosition(0);
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the fragment together with both shared lists.
        this.adapter = new SeasonTicketAdapter(this, this.seasonTickets, this.products);
        this.recyclerView.setAdapter(this.adapter);
        this.mProgressbarText = rootView.findViewById(R.id.progressbar_text);
        this.emptyText = rootView.findViewById(R.id.tickeos_season_ticket_empty);
        return rootView;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_season_ticket_management);
        getNavigationController().setActionButton(getString(R.string.season_ticket_management_add), this);
        getNavigationController().apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored entries are fetched on every start, so additions and edits made on other
        // screens show up on return.
        if (getContext() != null) {
            Context context = getContext();
            updateProgressBar(true, getString(R.string.progress_productlist_load));
            TickeosLibrary.getFromCustomerStorage(context, "season_ticket", storage -> populateTickets(storage));
        }
        // Products are cleared before reloading so repeated starts do not pile up duplicates.
        if (this.productSource == null) {
            this.products.clear();
            updateProgressBar(true, getString(R.string.progress_productlist_load));
            getNavigationController().setActionButtonEnabled(false);
            // The loader is created once and reused on later starts, while a new fetcher is made
            // each time.
            if (this.productLoader == null) {
                this.productLoader = new SeasonTicketLoader(getContext());
            }
            this.productLoader.loadProducts(new SeasonTicketLoaderCallback(this));
            SeasonTicketFetcher productFetcher = new SeasonTicketFetcher(getContext());
            productFetcher.fetch(new SeasonTicketFetcherCallback(this));
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        TrackingManager.getInstance().trackButtonEvent(getString(R.string.tickeos_tracking_season_ticket_management_add));
        // "origin" is set to "direct" in the new fragment's arguments.
        ProductListFragment productListFragment = new ProductListFragment(this.productSource);
        productListFragment.initArguments().putString("origin", "direct");
        getEosFragmentManager().addFragment(productListFragment, "ProductListFragment");
    }

    /**
     * Each storage item becomes one entry holding its key and a config parsed from its JSON value.
     * With no items, the empty text replaces the list. The progress bar shown in onStart is hidden
     * here.
     */
    private void populateTickets(Storage storage) {
        this.seasonTickets.clear();
        for (StorageItem storageItem : storage.getStorageItems()) {
            SeasonTicketEntry season = new SeasonTicketEntry();
            season.setKey(storageItem.getKey());
            season.setConfig(SeasonTicketConfig.fromJson(storageItem.getValue()));
            this.seasonTickets.add(season);
        }
        if (this.seasonTickets.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyText.setVisibility(View.GONE);
        }
        this.adapter.notifyDataSetChanged();
        updateProgressBar(false, "");
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
