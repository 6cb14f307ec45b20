/*
 * Holds two column names of one table, each derived from its enum constant.
 */
package de.rendavia.mticket.peer.product;

import java.util.Locale;

/**
 * Columns of its database table; a column's name is its enum name in lower case.
 */
public final class ProductPresets {
    public enum Column {
        IDENTIFIER, CART_PRODUCT;
        /**
         * Locale.ROOT keeps the lowering the same under any default locale, so IDENTIFIER always
         * gives identifier.
         */
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }
}
