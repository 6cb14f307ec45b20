/*
 * Looks up product rows by identifier and returns them as ProductEntry objects holding only the
 * identifier and the ticket name. findProductEntries binds one placeholder per identifier in a
 * single IN query, so identifiers never become part of the SQL text. The rows come back in
 * sort_order, not in the order asked for.
 */
package de.rendavia.mticket.peer.product;

import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.product.ProductIdentifier2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The product table, keyed by product_identifier.
 */
public final class Product {

    public enum Column {
        TICKET_NAME, TICKET_MATCHING_NAME, TICKET_DESCRIPTION, TICKET_DESCRIPTION_HTML, VU_NAME,
        VU_ROLE, SORT_ORDER, VISIBLE, SALE_DATE_FROM, SALE_DATE_TO, ANONYMOUS, IS_UNSALEABLE,
        INSTANTLY_VALIDITY_HINT, DIVERGENT_PRICE_HINT, PURCHASABLE_VIA_TIMETABLE,
        VISIBLE_IN_PRODUCTLIST, PURCHASE_ONLY_WITH_PRODUCT_VOUCHER, EXTERNAL_ID,
        PROCESS_CHANGE_RELATION, STORABLE_AS_FAVORITE, NEEDS_AUTHENTICATION, SEMESTER_TYPE,
        TOP_SELLER, TOP_SELLER_SORT_ORDER, TOP_SELLER_CATEGORY_NAME, STARTING_PRICE, CURRENCY,
        BLOCKS, NEEDS_CONTINGENTATION_REQUEST, NEXT_ACTION, MASTER_TYPE;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }

    private final DatabaseProvider database;

    public Product(DatabaseProvider database) {
        this.database = database;
    }

    /**
     * The stored products with these identifiers, in sort order; unknown identifiers find nothing.
     */
    public List<ProductEntry> findProductEntries(List<ProductIdentifier2> identifiers) {
        List<ProductEntry> entries = new ArrayList<>();
        // Returning early means the placeholder string below always has at least one identifier;
        // ",?".repeat(-1) would throw IllegalArgumentException.
        if (identifiers.isEmpty()) {
            return entries;
        }
        String[] args = new String[identifiers.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = identifiers.get(i).getIdentifier();
        }
        // For three identifiers this gives product_identifier IN (?,?,?); an identifier listed
        // twice still matches its rows only once.
        String where = "product_identifier IN (?" + ",?".repeat(args.length - 1) + ")";
        try (Cursor c = database.getReadableDatabase().query("product",
                new String[]{"product_identifier", Column.TICKET_NAME.columnName}, where, args,
                null, null, Column.SORT_ORDER.columnName)) {
            while (c.moveToNext()) {
                // Columns are read by position in the projection: the identifier at 0, the ticket
                // name at 1.
                entries.add(new ProductEntry(new ProductIdentifier2(c.getString(0)), c.getString(1)));
            }
        }
        return entries;
    }
}
