package de.rendavia.mticket.peer.backendkey;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class Ticket {
    public enum Column {
        TICKET_ID, PURCHASE_ID, BACKEND_KEY, META, META_SIGNATURE, TEMPLATE, TEMPLATE_SIGNATURE, CERTIFICATE, AZTEC_CONTENT;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
