/*
 * Drives the ticket library's screens under Robolectric against a local ticket-shop server, builds
 * a fresh activity for each scenario, and reads the server's recorded storages, purchases and
 * mails to show each outcome. Fragment transactions and request answers only complete on the main
 * looper, so every step waits through await, which idles that looper between short sleeps. next
 * hands results from asynchronous callbacks to the test through one AtomicReference. The server
 * runs for the whole test and is stopped in the finally block even when a step throws.
 */
package de.rendavia.mticket;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import de.rendavia.mticket.database.DatabaseProvider;

import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ticketshop.TicketShopServer;

/**
 * Example of the ticket-shop library (README: "Start commands"): starts the ticket-shop stand-in,
 * opens a TickeosActivity with the login screen, saves target/tickeos-login.png, logs in with an
 * account of stubs/ticketshop/accounts.json, saves into the customer storage, adds a season ticket,
 * buys a day ticket through the purchase confirmation, asks for a purchase's receipt by e-mail,
 * lists TConnect servers and opens the web shop (PNGs of these screens under target/) and prints
 * what happens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TickeosLibraryExample {

    /**
     * Polls up to 1000 times, idling the main looper and then sleeping 10 ms each round, so it
     * gives up after roughly ten seconds plus idle time; on timeout it returns without failing and
     * the caller carries on.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Takes the value and resets the reference to null, so the next call waits for a fresh result
     * instead of rereading the old one; after a timed-out wait it returns null.
     */
    private static Object next(AtomicReference<Object> result) throws InterruptedException {
        await(() -> result.get() != null);
        return result.getAndSet(null);
    }

    /**
     * The directory of file must already exist, since FileOutputStream does not create it, and the
     * view must already be laid out, because a zero width or height makes createBitmap throw.
     */
    private static void shot(TickeosActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Started first so every request the screens make below has a server to answer; its public
        // maps are read later to show what reached it.
        TicketShopServer server = TicketShopServer.start();
        try {
            // setup() takes the activity through create, start and resume, so its fragment manager
            // is ready before a screen is added.
            TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            // As the first screen of this activity, the login becomes its root and gets no
            // back-stack entry.
            activity.getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
            await(() -> activity.findViewById(R.id.btn_login) != null);
            System.out.println("Screen: " + activity.getTitle() + ", button: "
                    + ((android.widget.Button) activity.findViewById(R.id.btn_login)).getText());
            ((EditText) activity.findViewById(R.id.et_username)).setText("anna");
            ((EditText) activity.findViewById(R.id.et_password)).setText("secret1");

            shot(activity, "target/tickeos-login.png");

            // The login answer arrives only while await idles the main looper, and the activity
            // starting to finish is taken as the sign that the login is done.
            activity.findViewById(R.id.btn_login).performClick();
            await(activity::isFinishing);
            System.out.println("Logged in as " + SessionManager.getUsername(activity)
                    + "; login screen closed the activity: " + activity.isFinishing());

            // One reference and one callback serve both saves: each callback writes its outcome,
            // and next consumes it before the following call, so the two results never mix.
            AtomicReference<Object> result = new AtomicReference<>();
            SaveStorageCallback report = new SaveStorageCallback() {
                @Override
                public void onSaved() {
                    result.set("saved");
                }

                @Override
                public void onRejected(Object data, HttpResponseStatus status, String message) {
                    result.set("rejected, " + status);
                }
            };
            // The second call saves the same data given as a map, so both ways of saving send
            // identical content.
            TickeosLibrary.saveIntoCustomerStorage(activity, "season_ticket", "monthly", "{\"zone\":\"A\"}", report);
            System.out.println("Save one item into season_ticket: " + next(result));
            TickeosLibrary.saveIntoCustomerStorage(activity, "season_ticket", Map.of("monthly", "{\"zone\":\"A\"}"), report);
            System.out.println("Save season_ticket as a map: " + next(result));
            // The item count goes through the same reference and is printed beside what the server
            // recorded for the user.
            TickeosLibrary.getFromCustomerStorage(activity, "season_ticket", storage -> result.set(storage.getStorageItems().size()));
            System.out.println("Items stored locally: " + next(result) + "; on the server: " + server.storages.get("anna"));

            // Season tickets: the list, then a new one through the product list and its form
            TickeosActivity seasons = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            // A second activity is built because the first one is finishing; this screen becomes
            // its root.
            seasons.getEosFragmentManager().addFragment(new SeasonTicketManagementFragment(), "SeasonTicketManagementFragment");
            // A supplier rather than a stored view, so the navigation button is looked up again
            // after each screen change.
            Supplier<View> button = () -> seasons.getWindow().getDecorView().findViewById(R.id.tickeos_navigation_button);
            await(() -> seasons.findViewById(R.id.tickeos_season_ticket_recycler) != null && button.get().isEnabled());
            button.get().performClick();
            await(() -> seasons.findViewById(R.id.tickeos_product_list) != null);
            ListView products = seasons.findViewById(R.id.tickeos_product_list);
            System.out.println("Product list: " + products.getItemAtPosition(0) + ", " + products.getItemAtPosition(1));
            // A null view and id 0 are enough for performItemClick to call the list's item
            // listener for the first product.
            products.performItemClick(null, 0, 0);
            await(() -> seasons.findViewById(R.id.tickeos_field_input) != null);
            // The form's fields are children of this area in order, so child 0 gets the text and
            // child 1 the date.
            ViewGroup form = seasons.findViewById(R.id.tickeos_product_inflation_area);
            ((EditText) form.getChildAt(0).findViewById(R.id.tickeos_field_input)).setText("Way to work");
            ((EditText) form.getChildAt(1).findViewById(R.id.tickeos_field_input)).setText("2027-01-01");
            shot(seasons, "target/tickeos-season-ticket-form.png");
            // The same navigation button now submits the form; the inflation area vanishing shows
            // the screen went back to the list.
            button.get().performClick();
            await(() -> seasons.findViewById(R.id.tickeos_product_inflation_area) == null);
            shot(seasons, "target/tickeos-season-tickets.png");
            System.out.println("Season tickets on the server: " + server.storages.get("anna").get("season_ticket").values());

            // Purchase confirmation: a day ticket in the cart, priced by the summary, bought with the password
            FragmentCartContext cart = BaseCartFragment.getGlobalCartContext();
            // The global cart is one static object, so what is put in it here stays visible to
            // every screen using it until clearGlobalCartContext drops it.
            cart.cartPriceRequestBody.items.add(new CartPriceRequestBody.Item("day", 1, false));
            cart.payment = new Payment();
            cart.payment.provider = "logpay";
            cart.payment.method = "invoice";
            PurchaseRequest buy = new PurchaseRequest();
            buy.items.addAll(cart.cartPriceRequestBody.items);
            buy.paymentMethod = "invoice";
            TickeosActivity shop = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            SummaryFragment summary = new SummaryFragment();
            shop.getEosFragmentManager().addFragment(summary, "SummaryFragment");
            await(summary::isResumed);
            summary.refreshCart();
            await(() -> cart.cartPriceResponse != null);
            // The confirmation is handed the cart and request directly; with the summary as root,
            // it becomes the only back-stack entry.
            shop.getEosFragmentManager().addFragment(new PurchaseConfirmationLoginFragment(cart, buy),
                    "PurchaseConfirmationLoginFragment");
            await(() -> shop.findViewById(R.id.et_password) != null);
            System.out.println("Confirmation screen: " + shop.getTitle() + ", button: "
                    + ((android.widget.Button) shop.findViewById(R.id.btn_login)).getText());
            ((EditText) shop.findViewById(R.id.et_password)).setText("secret1");
            shot(shop, "target/tickeos-purchase-confirmation.png");
            shop.findViewById(R.id.btn_login).performClick();
            // Both conditions are needed: a purchase on the server shows the buy went through, and
            // an empty back stack shows the confirmation was popped afterwards.
            await(() -> !server.purchases.isEmpty() && shop.getEosFragmentManager().getBackStackEntryCount() == 0);
            System.out.println("Bought: " + server.purchases.values());

            // Receipt of the purchase just bought
            String purchaseId = server.purchases.keySet().iterator().next();
            TickeosActivity receipt = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            receipt.getEosFragmentManager().addFragment(new ReceiptFragment(purchaseId), "ReceiptFragment");
            await(() -> receipt.findViewById(R.id.btn_continue) != null);
            ((EditText) receipt.findViewById(R.id.tv_email)).setText("anna@example.org");
            shot(receipt, "target/tickeos-receipt.png");
            receipt.findViewById(R.id.btn_continue).performClick();
            await(() -> !server.mails.isEmpty());
            System.out.println("Receipt mails sent by the stand-in: " + server.mails);

            // TConnect: two servers of the active backend listed on the login screen; the web shop
            for (String id : new String[]{"city", "uni"}) {
                ContentValues row = new ContentValues();
                // The id's length serves as the row id, 4 for "city" and 3 for "uni", so the two
                // rows get distinct keys.
                row.put("_ID", id.length());
                row.put("backend", "vgn-live");
                row.put("server_id", id);
                row.put("label", "TConnect " + id);
                row.put("auth_uri", "http://127.0.0.1:18437/web/tconnect/" + id + "/login");
                row.put("done_uri", "http://127.0.0.1:18437/web/tconnect/" + id + "/done");
                row.put("request_code_param", "code");
                // Rows go straight into the activity's database before the next login screen is
                // built, so that screen finds them when it lists its servers.
                DatabaseProvider.getInstance(activity).getWritableDatabase().insert("tconnect_server", null, row);
            }
            TickeosActivity web = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            web.getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
            await(() -> web.findViewById(R.id.rv_tconnect_servers) != null);
            shot(web, "target/tickeos-tconnect.png");
            web.getEosFragmentManager().addFragment(new BrowserPurchaseFragment("http://127.0.0.1:18437/web/shop", "Web shop"), "shop");
            // One idle runs the pending transaction so the web shop fragment has a view before it
            // is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment's root view is taken to be its WebView; Robolectric's shadow records
            // the last URL handed to it, which is printed in place of a rendered page.
            System.out.println("Web purchase screen: " + web.getTitle() + ", loading "
                    + shadowOf((WebView) web.getEosFragmentManager().findFragmentByTag("shop").getView()).getLastLoadedUrl());
            shot(web, "target/tickeos-webshop.png");
        } finally {
            server.stop();
        }
    }
}
