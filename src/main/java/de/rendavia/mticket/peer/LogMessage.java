/*
 * ID_COLUMN names the row id outside the enum; columnName lower-cases with Locale.ROOT, so the
 * names stay the same under any device locale.
 */
package de.rendavia.mticket.peer;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class LogMessage {
    public static final String ID_COLUMN = "_id";

    public enum Column {
        BACKEND_KEY, MESSAGE_CODE, MESSAGE, DATE, PARAMS, ERRORCOUNT, RETRYDATE;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
