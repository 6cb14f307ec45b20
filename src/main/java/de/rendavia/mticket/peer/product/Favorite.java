/*
 * Two constructors set columnName: the no-argument one lower-cases the constant name, and the
 * other takes the name given, so FAVORITE_PRODUCT_ID_OLD maps to favorite_product_id with no _old
 * suffix. ID_COLUMN equals FAVORITE_ID's column name.
 */
package de.rendavia.mticket.peer.product;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case, except
 * the old integer product id.
 */
public final class Favorite {
    public static final String ID_COLUMN = "favorite_id";

    public enum Column {
        FAVORITE_ID, BACKEND_KEY, FAVORITE_ORDER, FAVORITE_NAME, FAVORITE_PRODUCT_ID_OLD("favorite_product_id"), FAVORITE_PRODUCT_IDENTIFIER, PRODUCT_REF, PRODUCT_PATH, FAVORITE_FIELD_VALUES, FAVORITE_FIELD_SUMMARY, NEXT_ACTION_TYPE, NEXT_ACTION;
        public final String columnName;

        Column() {
            columnName = name().toLowerCase(Locale.ROOT);
        }

        Column(String columnName) {
            this.columnName = columnName;
        }
    }
}
