/*
 * A single column, holidays; like every constant here, its name is computed once, when the enum is
 * initialised.
 */
package de.rendavia.mticket.peer.general;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class Holiday {
    public enum Column {
        HOLIDAYS;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
