/*
 * Binds season ticket entries to the rows of a RecyclerView and turns a tap into a
 * StorableProductFragment. The adapter holds the lists it is given, not copies. Products added to
 * them later are therefore seen on the next tap, and rows change after notifyDataSetChanged.
 * Opening a row looks up the product whose identifier equals the entry's configured product. It
 * then passes the entry's key, its configuration and that product as the form's arguments.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.seasonticket.SeasonTicketEntry;
import de.tickeos.mobile.android.R;

import java.util.List;

/** A row per season ticket showing its name; a tap opens the entry's form with its product, once that product is known. */
final class SeasonTicketAdapter extends RecyclerView.Adapter<SeasonTicketAdapter.Holder> {
    private final SeasonTicketManagementFragment fragment;
    private final List<SeasonTicketEntry> entries;
    private final List<ProductEntry> products;

    SeasonTicketAdapter(SeasonTicketManagementFragment fragment, List<SeasonTicketEntry> entries, List<ProductEntry> products) {
        this.fragment = fragment;
        this.entries = entries;
        this.products = products;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row's root view is the TextView that onBindViewHolder fills.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tickeos_row_season_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SeasonTicketEntry entry = entries.get(position);
        ((TextView) holder.itemView).setText(entry.getConfig().getName());
        // The listener is set again on every bind, because a holder is reused for other positions.
        holder.itemView.setOnClickListener(v -> open(entry));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    private void open(SeasonTicketEntry entry) {
        // Linear search, and the first matching product wins. When no product matches yet, the tap
        // does nothing.
        for (ProductEntry product : products) {
            if (product.getProductIdentifier().equals(entry.getConfig().getProduct())) {
                StorableProductFragment form = new StorableProductFragment();
                Bundle args = form.initArguments();
                args.putString(StorableProductFragment.ARG_GUID, entry.getKey());
                args.putParcelable(StorableProductFragment.ARG_SEASON_TICKET_CONFIG, entry.getConfig());
                args.putParcelable(StorableProductFragment.ARG_PRODUCT, product);
                ((TickeosActivity) fragment.requireActivity()).getEosFragmentManager().addFragment(form, "StorableProductFragment");
                // Stops at the first match, so only one form is pushed.
                return;
            }
        }
    }
}
