/*
 * Looks up, off the main thread, every stored htaccess user name and password matching the PDF
 * address's protocol, host and port. It then hands the list to the AuthenticationAware on the main
 * thread. All matching rows are returned, and no match gives an empty list rather than null.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.peer.general.HtaccessStorage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers off the main thread the stored htaccess credentials for the PDF address's protocol, host
 * and port (the list may be empty) and hands them to the AuthenticationAware.
 */
public final class PdfDownloadTask extends AsyncTask<Void, Void, List<Credentials>> {
    private final AuthenticationAware aware;
    private final Context context;
    private final URL url;

    public PdfDownloadTask(AuthenticationAware aware, Context context, URL url) {
        this.aware = aware;
        this.context = context;
        this.url = url;
    }

    @Override
    protected List<Credentials> doInBackground(Void... voids) {
        List<Credentials> list = new ArrayList<>();
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // The cursor is closed by try-with-resources even if reading a row throws.
        try (Cursor c = DatabaseProvider.getInstance(context).getReadableDatabase().query("htaccess_storage",
                new String[]{HtaccessStorage.Column.USERNAME.columnName, HtaccessStorage.Column.PASSWORD.columnName},
                HtaccessStorage.Column.PROTOCOL.columnName + "=? AND " + HtaccessStorage.Column.HOST.columnName + "=? AND "
                        + HtaccessStorage.Column.PORT.columnName + "=?",
                new String[]{url.getProtocol(), url.getHost(), String.valueOf(port)}, null, null, null)) {
            while (c.moveToNext()) {
                // Column 0 is the user name and column 1 the password, in the order the projection
                // lists them.
                list.add(new Credentials(c.getString(0), c.getString(1)));
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Credentials> credentials) {
        // Runs on the main thread after doInBackground, so the AuthenticationAware receives the
        // list there.
        aware.enqueueReceiptDownload(credentials);
    }
}
