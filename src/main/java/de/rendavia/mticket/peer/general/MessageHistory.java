/*
 * Each columnName is set once, when the enum is initialised, from the constant name:
 * LAST_SHOWN_DATE gives last_shown_date.
 */
package de.rendavia.mticket.peer.general;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class MessageHistory {
    public enum Column {
        ID, LAST_SHOWN_DATE, LAST_SHOWN_SESSION_ID, LAST_CANCEL_DATE, LAST_CANCEL_SESSION_ID, NEVER_SHOW_AGAIN;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
