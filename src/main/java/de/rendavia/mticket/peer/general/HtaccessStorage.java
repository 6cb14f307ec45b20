/*
 * ID_COLUMN names the row id and is not an enum constant, so code that walks Column.values() does
 * not see it.
 */
package de.rendavia.mticket.peer.general;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class HtaccessStorage {
    public static final String ID_COLUMN = "_id";

    public enum Column {
        PROTOCOL, PORT, HOST, REALM, USERNAME, PASSWORD;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
