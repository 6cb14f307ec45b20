/*
 * Queries the product table on a new worker thread for rows whose storable-as-favorite column is
 * 1, ordered by the sort-order column. Each row becomes a ProductEntry with its parsed form
 * fields, and the finished list is posted to the main looper. The callback therefore runs on the
 * main thread, and with no matching rows it gets an empty list.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductDetails;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.product.ProductIdentifier2;

import java.util.ArrayList;
import java.util.List;

/** Loads off the main thread the stored products that can be kept as season tickets, with their form fields. */
public final class SeasonTicketLoader {
    public interface Callback {
        void onLoaded(List<ProductEntry> products);
    }

    private final Context context;

    public SeasonTicketLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void loadProducts(Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<ProductEntry> products = new ArrayList<>();
            // Cursor indexes 0 to 2 follow this projection's order: identifier, ticket name,
            // blocks. Try-with-resources closes the cursor before the result is posted.
            try (Cursor c = DatabaseProvider.getInstance(context).getReadableDatabase().query("product",
                    new String[]{"product_identifier", Product.Column.TICKET_NAME.columnName, Product.Column.BLOCKS.columnName},
                    Product.Column.STORABLE_AS_FAVORITE.columnName + " = 1", null, null, null, Product.Column.SORT_ORDER.columnName)) {
                while (c.moveToNext()) {
                    ProductEntry product = new ProductEntry(new ProductIdentifier2(c.getString(0)), c.getString(1));
                    // The blocks column holds a JSON list of fields, and the TypeToken keeps the
                    // generic element type Gson needs. A NULL column, or JSON that parses to null,
                    // leaves the entry's fields unset.
                    List<ProductDetails.Field> fields = c.isNull(2) ? null : GsonProvider.getGson().fromJson(c.getString(2),
                            new TypeToken<List<ProductDetails.Field>>() { }.getType());
                    if (fields != null) {
                        product.setFields(fields);
                    }
                    products.add(product);
                }
            }
            main.post(() -> callback.onLoaded(products));
        }, "season-products").start();
    }
}
