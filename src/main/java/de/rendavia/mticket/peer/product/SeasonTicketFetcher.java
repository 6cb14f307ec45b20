/*
 * Requests the category tree with a GET to categories/tree. On the main thread it stores the raw
 * JSON in the CATEGORIES_TREE preference first, then parses it with Gson and passes the result to
 * the callback. A failed request never reaches the callback.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.RequestBase;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.category.CategoryTreeResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;

/** Fetches the category tree from the ticket-shop server and keeps it in the CATEGORIES_TREE preference. */
public final class SeasonTicketFetcher {
    public interface Callback {
        void onFetched(CategoryTreeResponse response);
    }

    private final Context context;

    public SeasonTicketFetcher(Context context) {
        // Holding the application context keeps an activity from being retained while the request
        // runs.
        this.context = context.getApplicationContext();
    }

    public void fetch(Callback callback) {
        // Failures are only logged here. RequestBase is abstract, so an empty anonymous subclass
        // carries the GET, and JsonObject.class keeps the reply as a raw tree.
        new RequestCallback<JsonObject>(status -> LogCat.e("SeasonTicketFetcher", "category tree: " + status)) {
            @Override
            protected void onResult(JsonObject tree) {
                SharedPrefsReader.putString(context, MobileShopPrefKey.CATEGORIES_TREE, tree.toString());
                callback.onFetched(GsonProvider.getGson().fromJson(tree, CategoryTreeResponse.class));
            }
        }.execute(new RequestBase<JsonObject>(context, "GET", "categories/tree", null, JsonObject.class) { });
    }
}
