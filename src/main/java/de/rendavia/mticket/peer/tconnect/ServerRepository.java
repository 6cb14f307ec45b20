/*
 * Builds a query on the tconnect_server table from an optional caller selection, optionally
 * narrowed to the active backend's key. Each row is mapped to a TConnectServer, in _ID order.
 */
package de.rendavia.mticket.peer.tconnect;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the TConnect servers from the tconnect_server table. */
public final class ServerRepository {

    private final Context context;

    public ServerRepository(Context context) {
        this.context = context;
    }

    /**
     * The servers matching selection (with its selectionArgs; null for all), only those of the
     * active backend when activeBackendOnly, in table order.
     */
    public List<TConnectServer> queryAll(String selection, boolean activeBackendOnly, String[] selectionArgs) {
        // Copied into an ArrayList because List.of and Arrays.asList are both fixed-size, and the
        // backend key may be appended below.
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        String where = selection;
        // Parenthesising the caller's selection keeps an OR inside it from escaping the backend
        // filter. For example, "label = ?" with ["X"] becomes "(label = ?) AND backend = ?" with
        // ["X", key], and a null selection gives just "backend = ?".
        if (activeBackendOnly) {
            where = (selection == null ? "" : "(" + selection + ") AND ") + "backend = ?";
            args.add(BackendManager.getInstance().getBackendKey());
        }
        List<TConnectServer> servers = new ArrayList<>();
        try (Cursor c = DatabaseProvider.getInstance(context).getReadableDatabase().query("tconnect_server",
                new String[]{"backend", "server_id", "label", "auth_uri", "done_uri", "request_code_param",
                        "request_error_param", "request_error_desc_param", "logo_ident"},
                where, args.toArray(new String[0]), null, null, "_ID")) {
            while (c.moveToNext()) {
                // The nine cursor indexes follow the projection order above, from backend to
                // logo_ident.
                servers.add(new TConnectServer(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
            }
        }
        return servers;
    }
}
