/*
 * Checks that RankedProductSync rebuilds personal_top_seller from bought tickets. A ticket counts
 * only if its product is in the product table and valid in the stored category tree and it has a
 * next action; the rest are dropped before ranking. Kept tickets, newest first, get weight 1/(k+1)
 * for their position k, tickets sharing a next-action label merge by adding weights, and rows are
 * ordered by weight. ticket stores a ticket row plus its meta with purchase time bought, product
 * number product and, when label is given, one BUY next action.
 */
package de.rendavia.mticket.peer.backendkey;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.DatabaseProviderTest;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankedProductSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void ticket(SQLiteDatabase db, long bought, int product, String label) {
        String id = "t" + bought;
        db.execSQL("INSERT INTO ticket (ticket_id, purchase_id, backend_key) VALUES (?, ?, 'vgn-live')",
                new Object[]{id, id});
        new TicketMeta(DatabaseProvider.getInstance(RuntimeEnvironment.getApplication())).insert(new BaseTicketMeta(
                id, id, "vgn-live", "Ticket", null, null, 0, 0, bought,
                "{'identifier': {'id': " + product + ", 'prefix': 'TICKeos'}}",
                label == null ? null : "[{'type': 'BUY', 'label': '" + label + "'}]"));
    }

    @Test
    public void ranksTicketsByNextActionLabel() throws Exception {
        SQLiteDatabase db = DatabaseProviderTest.open(0);
        for (int p = 1; p <= 4; p++) {
            db.execSQL("INSERT INTO product (product_identifier, ticket_name) VALUES ('TICKeos:" + p + "', 'P')");
        }
        // A row that exists before the sync must be gone afterwards, so the sync replaces the
        // table's rows.
        db.execSQL("INSERT INTO personal_top_seller (personal_top_seller_product_identifier) VALUES ('old')");
        List<String> items = new ArrayList<>();
        // Product 5 is in the tree but not in the product table; product 3's validity ends at 1,
        // long past.
        for (int p = 1; p <= 5; p++) {   // product 3 has expired
            items.add("{'productIdentifier': {'identifier': 'TICKeos:" + p + "'}, 'validity': {'to': "
                    + (p == 3 ? 1 : Long.MAX_VALUE) + "}}");
        }
        SharedPrefsReader.putString(context, MobileShopPrefKey.CATEGORIES_TREE,
                "{'categories': [" + String.join(",", items) + "]}");
        ticket(db, 7, 1, "Again");   // newest: 1/2
        ticket(db, 6, 5, "Again");   // unknown product: dropped
        ticket(db, 5, 3, "Other");   // expired product: dropped
        ticket(db, 4, 2, "Again");   // 1/3
        ticket(db, 3, 4, null);      // no next action: removed
        ticket(db, 2, 4, "Zone");    // 1/4

        RankedProductSync.syncRankedProducts(context);

        // The two Again tickets merge into one row weighing 1/2 + 1/3 = 0.8333333333 and carrying
        // product 2, from the older of the two; Zone keeps 1/4 and ranks second.
        assertEquals("1 Again 0.8333333333 TICKeos:2 vgn-live BUY, 2 Zone 0.2500000000 TICKeos:4 vgn-live BUY",
                DatabaseUtils.stringForQuery(db, "SELECT group_concat(row, ', ') FROM (SELECT "
                        + "personal_top_seller_order || ' ' || personal_top_seller_name || ' ' || personal_top_seller_weight"
                        + " || ' ' || personal_top_seller_product_identifier || ' ' || backend_key || ' ' || next_action_type"
                        + " AS row FROM personal_top_seller ORDER BY personal_top_seller_order)", null));

        TickeosLibrary.setBackend(context, "vgn-demo");   // keyed by its VU identifier
        RankedProductSync.syncRankedProducts(context);
        // Every row carries the same backend key, and it differs from the name passed to
        // setBackend.
        assertEquals("VGN-DEMO", DatabaseUtils.stringForQuery(db, "SELECT group_concat(DISTINCT backend_key) FROM personal_top_seller", null));
    }
}
