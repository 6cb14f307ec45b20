/*
 * Maps the ticket_meta table to BaseTicketMeta and back, touching only the eleven columns in
 * STORED. insert turns every value into a string. The shared private query reads every column as a
 * string, parses the three time columns back to long, and orders the rows by purchase time, newest
 * first, for both getTickets and findByPurchaseId.
 */
package de.rendavia.mticket.peer.backendkey;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ticket_meta table: one row per purchased ticket, tied to its ticket row.
 */
public final class TicketMeta {

    public enum Column {
        META_ID, PURCHASE_ID, BACKEND_KEY, TITLE, DESCRIPTION, ANONYMOUS, CUSTOMER_CODE, VU_NAME,
        VU_ROLE, VALIDITY_BEGIN, VALIDITY_END, DISPLAY_VALID_END, DISPLAY_TICKET_TEMPLATE_END,
        VALID_DATETIME_STRING, HAS_TEMPLATE, PURCHASE_DATETIME, DISTRIBUTION_METHOD, PARAMETERS,
        NEXT_ACTIONS, MASTER_TYPE, PRICE, VAT, CURRENCY, DEVICE_IDENTIFIER, ACTIVATION,
        RETURN_TRIP_VALIDITY_BEGIN, RETURN_TRIP_VALIDITY_END;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }

    /**
     * insert pairs STORED with its values array by index, and query pairs it with the
     * BaseTicketMeta constructor arguments, so a new column must go in at the same position in all
     * three.
     */
    private static final Column[] STORED = {Column.META_ID, Column.PURCHASE_ID, Column.BACKEND_KEY,
            Column.TITLE, Column.DESCRIPTION, Column.CUSTOMER_CODE, Column.VALIDITY_BEGIN,
            Column.VALIDITY_END, Column.PURCHASE_DATETIME, Column.PARAMETERS, Column.NEXT_ACTIONS};

    private final DatabaseProvider database;

    public TicketMeta(DatabaseProvider database) {
        this.database = database;
    }

    /**
     * All tickets, the most recently bought first.
     */
    public List<BaseTicketMeta> getTickets() {
        return query(null, null);
    }

    public BaseTicketMeta findByPurchaseId(String purchaseId) {
        List<BaseTicketMeta> found = query(Column.PURCHASE_ID.columnName + " = ?", new String[]{purchaseId});
        // If several rows match, the newest by purchase time is returned; no match gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Stores the ticket's meta data; its ticket row (same purchase id and backend) must exist.
     */
    public long insert(BaseTicketMeta meta) {
        Object[] values = {meta.getMetaId(), meta.getPurchaseId(), meta.getBackendKey(), meta.getTitle(),
                meta.getDescription(), meta.getCustomerCode(), meta.getValidityBegin(), meta.getValidityEnd(),
                meta.getPurchaseDatetime(), meta.getParameters(), meta.getNextActions()};
        ContentValues row = new ContentValues();
        for (int i = 0; i < STORED.length; i++) {
            // A long such as a validityEnd of 1500 is put as the string "1500"; null values stay
            // null, so the column gets SQL NULL.
            row.put(STORED[i].columnName, values[i] == null ? null : values[i].toString());
        }
        // insertOrThrow throws SQLException when the row cannot be inserted instead of returning
        // -1.
        return database.getWritableDatabase().insertOrThrow("ticket_meta", null, row);
    }

    private List<BaseTicketMeta> query(String where, String[] args) {
        List<BaseTicketMeta> tickets = new ArrayList<>();
        try (Cursor c = database.getReadableDatabase().query("ticket_meta", null, where, args, null, null,
                Column.PURCHASE_DATETIME.columnName + " DESC")) {
            while (c.moveToNext()) {
                String[] v = new String[STORED.length];
                for (int i = 0; i < v.length; i++) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a STORED column is
                    // missing from the table.
                    v[i] = c.getString(c.getColumnIndexOrThrow(STORED[i].columnName));
                }
                tickets.add(new BaseTicketMeta(v[0], v[1], v[2], v[3], v[4], v[5], toLong(v[6]),
                        toLong(v[7]), toLong(v[8]), v[9], v[10]));
            }
        }
        return tickets;
    }

    private static long toLong(String value) {
        // A NULL column gives 0, the same as BaseTicketMeta's defaults; a non-numeric string
        // throws NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }
}
