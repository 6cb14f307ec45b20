/*
 * Column names come out as id, from, to and so on; from is an SQL keyword, so hand-written SQL
 * must quote that column.
 */
package de.rendavia.mticket.peer.general;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class Message {
    public enum Column {
        ID, FROM, TO, TYPE, INTERVAL, TITLE, CONTENT, ACTIONS;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
