/*
 * Keeps the personal_top_seller table in two steps: insertAll writes one row per RankedProduct,
 * and refresh then numbers the rows by weight into the order column. insertAll writes neither that
 * column nor the parameters hash, so a full rebuild runs clear, insertAll, then refresh. The
 * static refresh gets its database through DatabaseProvider.getInstance, and the other methods use
 * the one given to the constructor.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.RankedProduct;
import de.rendavia.mticket.model.ticket.NextAction;

import java.util.List;
import java.util.Locale;

/**
 * The personal_top_seller table: products ranked by the user's own purchases.
 */
public final class PersonalTopSeller {

    public static final String ID_COLUMN = "_id";
    private static final String TABLE = "personal_top_seller";

    public enum Column {
        BACKEND_KEY, CUSTOMER_CODE, PERSONAL_TOP_SELLER_ORDER, PERSONAL_TOP_SELLER_NAME,
        PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER, PERSONAL_TOP_SELLER_TICKET_DESCRIPTION,
        PERSONAL_TOP_SELLER_PARAMETERS, PERSONAL_TOP_SELLER_PARAMETERS_HASH,
        PERSONAL_TOP_SELLER_WEIGHT, NEXT_ACTION_TYPE, NEXT_ACTION;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }

    private final DatabaseProvider database;

    public PersonalTopSeller(DatabaseProvider database) {
        this.database = database;
    }

    /**
     * The null where clause deletes every row.
     */
    public void clear() {
        database.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * One row per ranked product: its ticket's product, description and parameters, its label as
     * name and its rank as weight.
     */
    public void insertAll(List<RankedProduct> products) {
        SQLiteDatabase db = database.getWritableDatabase();
        // One transaction for all rows: if any insert throws, setTransactionSuccessful is never
        // reached and endTransaction rolls back every row of this call.
        db.beginTransaction();
        try {
            for (RankedProduct product : products) {
                // The ticket must have a next action and a product identifier, or this call or
                // getProductIdentifier below throws.
                NextAction action = product.ticket.getTopSellerNextAction();
                ContentValues row = new ContentValues();
                row.put(Column.BACKEND_KEY.columnName, product.namespace);
                row.put(Column.CUSTOMER_CODE.columnName, product.ticket.getCustomerCode());
                row.put(Column.PERSONAL_TOP_SELLER_NAME.columnName, product.label);
                row.put(Column.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName,
                        product.ticket.getProductIdentifier().getIdentifier());
                row.put(Column.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName, product.ticket.getDescription());
                row.put(Column.PERSONAL_TOP_SELLER_PARAMETERS.columnName, product.ticket.getParameters());
                // Stored as a plain decimal string without exponent, so a rank of 1E+3 is written
                // as 1000; refresh casts it back to REAL to sort.
                row.put(Column.PERSONAL_TOP_SELLER_WEIGHT.columnName, product.getRank().toPlainString());
                row.put(Column.NEXT_ACTION_TYPE.columnName, action.getType());
                row.put(Column.NEXT_ACTION.columnName, GsonProvider.getGson().toJson(action));
                db.insertOrThrow(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Numbers the rows by weight, the heaviest first as order 1.
     */
    public static void refresh(Context context) {
        SQLiteDatabase db = DatabaseProvider.getInstance(context).getWritableDatabase();
        // The CAST makes the sort numeric; compared as text in descending order, "9" would come
        // before "10".
        try (Cursor c = db.query(TABLE, new String[]{ID_COLUMN}, null, null, null, null,
                "CAST(" + Column.PERSONAL_TOP_SELLER_WEIGHT.columnName + " AS REAL) DESC")) {
            ContentValues row = new ContentValues();
            // Orders start at 1 and rise by one per row, so weights 3.5, 10 and 2 get orders 2, 1
            // and 3; the one ContentValues is reused, and each put replaces the last order.
            for (int order = 1; c.moveToNext(); order++) {
                row.put(Column.PERSONAL_TOP_SELLER_ORDER.columnName, order);
                db.update(TABLE, row, ID_COLUMN + " = ?", new String[]{c.getString(0)});
            }
        }
    }
}
