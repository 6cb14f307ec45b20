/*
 * Adapter that fills a RecyclerView with TConnectServer rows, each showing a logo and a label. A
 * row click goes from the listener set in ServerViewHolder.bind to the adapter's onServerSelected,
 * which forwards it to the TConnectServerClickListener passed to the constructor. The adapter
 * registers itself with PurchaseTracker at construction and redraws every row when onDataChanged
 * arrives. Each bind loads the logo again through PurchaseTracker by its file name.
 */
package de.rendavia.mticket.fragment.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.ResourceUpdateListener;
import de.rendavia.mticket.model.file.FileType;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.tracker.PurchaseTracker;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.List;

public final class TConnectServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ResourceUpdateListener, OnServerSelectedListener
{
    /**
     * Held by reference as passed in; changes made to this list appear only after a notify call
     * such as the one in onDataChanged.
     */
    private final List<TConnectServer> items;

    private final TConnectServerClickListener listener;

    public TConnectServerAdapter(List<TConnectServer> items,
            TConnectServerClickListener listener) {

        this.items = items;
        this.listener = listener;

        // Registers for PurchaseTracker callbacks so that onDataChanged can refresh the rows.
        PurchaseTracker.registerListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.tickeos_row_tconnect_server, parent, false);
        // Every row uses this single layout and view type, so each holder created here is a
        // ServerViewHolder.
        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TConnectServer currentItem = items.get(position);
        // The check guards the cast: a holder that does not implement ServerRowBinder is left
        // unbound.
        if(holder instanceof ServerRowBinder)
            ((ServerRowBinder)holder).bind(this, currentItem);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onServerSelected(TConnectServer server) {
        // Row clicks reach the outside caller only through this method.
        listener.onTConnectServerClick(server);
    }




    /**
     * File availability does not change the rows, so nothing happens here.
     */
    @Override
    public void onFileAvailable(FileType fileTypeDescriptor, File file) {

    }

    @Override
    public void onDataChanged(boolean success) {
        // Every row is rebound whatever the success flag says, and rebinding reloads each logo.
        notifyDataSetChanged();
    }


    /**
     * Lets onBindViewHolder bind a holder through this interface without depending on the concrete
     * holder class.
     */
    interface ServerRowBinder {
        void bind(OnServerSelectedListener listener, TConnectServer server);
    }

    public static final class ServerViewHolder
            extends RecyclerView.ViewHolder
            implements ServerRowBinder
    {
        private View itemView;
        private ImageView icon;
        private TextView label;

        ServerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.icon = itemView.findViewById(R.id.img_icon);
            this.label = this.itemView.findViewById(R.id.tv_label);
        }

        @Override
        public void bind(final OnServerSelectedListener listener, final TConnectServer server) {
            String logoFileName = server.getLogoFileName();
            // The logo is looked up by file name on every bind, including when a recycled row is
            // reused.
            Drawable logo = PurchaseTracker.loadDrawable(itemView.getContext(), logoFileName);
            icon.setImageDrawable(logo);
            label.setText(server.getLabel());

            // A fresh listener replaces the one from an earlier bind, so a recycled row reports
            // the server it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onServerSelected(server);
                }
            });
        }
    }

    /**
     * Receives the server of the clicked row.
     */
    public interface TConnectServerClickListener {
        public void onTConnectServerClick(TConnectServer server);
    }
}
