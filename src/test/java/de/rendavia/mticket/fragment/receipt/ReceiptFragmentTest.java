/*
 * Robolectric tests for the receipt screen after a real purchase. start buys a day ticket for the
 * logged-in anna through the confirmation screen in a second activity. It waits with await until
 * the server records the purchase and the ticket is stored locally, then opens ReceiptFragment
 * above a plain root fragment in the first activity. The tests send the receipt by mail, check
 * that an empty address is rejected, download the PDF with stored basic credentials, and handle a
 * purchase the server no longer knows.
 */
package de.rendavia.mticket.fragment.receipt;

import static de.rendavia.mticket.peer.storage.CustomerStorageTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.DatabaseProviderTest;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPrice;
import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.price.CartPriceResponse;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import ticketshop.TicketShopServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {
    private TicketShopServer server;
    private TickeosActivity activity;
    /**
     * The id the server gave the purchase made in start; expected URLs, titles and messages are
     * built from it.
     */
    private String purchaseId;


    @Before
    public void start() throws Exception {
        server = TicketShopServer.start();
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        DatabaseProviderTest.open(0);
        // a day ticket bought through the confirmation screen by the logged-in anna
        SessionManager.getInstance(activity).setLoginCredentials(new Credentials("anna", "secret1"));
        SessionManager.startSession(activity, false);
        BaseCartFragment.clearGlobalCartContext();
        FragmentCartContext cart = BaseCartFragment.getGlobalCartContext();
        cart.payment = new Payment();
        cart.payment.provider = "logpay";
        cart.payment.method = "invoice";
        cart.cartPriceResponse = new CartPriceResponse();
        cart.cartPriceResponse.cartPrice = new CartPrice();
        cart.cartPriceResponse.cartPrice.amount = new BigDecimal("12.50");
        cart.cartPriceResponse.cartPrice.currency = "EUR";
        PurchaseRequest request = new PurchaseRequest();
        request.paymentMethod = "invoice";
        request.items.add(new CartPriceRequestBody.Item("day", 1, false));
        cart.cartPriceRequestBody.items.addAll(request.items);
        // The purchase runs in its own activity, so the receipt activity's back stack holds only
        // Root and the receipt screen.
        TickeosActivity shop = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        shop.getEosFragmentManager().addFragment(new PurchaseConfirmationLoginFragment(cart, request), "Confirm");
        // Waits for the password field, since the fragment's view appears only after the looper
        // runs.
        await(() -> shop.findViewById(R.id.et_password) != null);
        ((EditText) shop.findViewById(R.id.et_password)).setText("secret1");
        ((ViewGroup) shop.findViewById(R.id.button_container)).getChildAt(0).performClick();
        await(() -> !server.purchases.isEmpty());
        purchaseId = server.purchases.keySet().iterator().next();
        // The receipt screen is opened only once the ticket for this purchase id is stored
        // locally.
        await(() -> new TicketMeta(DatabaseProvider.getInstance(activity)).findByPurchaseId(purchaseId) != null);
        // Root gives the back stack one entry under the receipt: the PDF test waits for 0, and the
        // unknown-purchase test expects 1 because the screen stays.
        activity.getEosFragmentManager().addFragment(new Fragment(), "Root");
        activity.getEosFragmentManager().addFragment(new ReceiptFragment(purchaseId), "ReceiptFragment");
        await(() -> activity.findViewById(R.id.btn_continue) != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private EditText email() {
        // tv_email is the address input, read and written as an EditText.
        return activity.findViewById(R.id.tv_email);
    }

    @Test
    public void emailPrefilledForAuthorizedSessionIsRecordedAtServer() throws Exception {
        // For the authorized session the field is prefilled with the user name anna, not with an
        // address.
        assertEquals("anna", email().getText().toString());
        email().setText("anna@example.org");
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // server.mails records each sent receipt as its address and purchase id.
        assertEquals("[anna@example.org " + purchaseId + "]", server.mails.toString());
        assertEquals("The receipt for purchase " + purchaseId + " was sent to anna@example.org.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyAddressShowsFieldErrorAndSendsNothing() throws Exception {
        email().setText("");
        activity.findViewById(R.id.btn_continue).performClick();
        // The pause and one looper pass give any request time to reach the server before checking
        // that none was sent.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This field is required", email().getError().toString());
        assertTrue(server.mails.isEmpty());
    }

    @Test
    public void pdfEnqueuesAuthorizedDownloadAndPops() throws Exception {
        ContentValues row = new ContentValues();
        row.put("protocol", "http");
        row.put("host", "127.0.0.1");
        row.put("port", TicketShopServer.PORT);
        row.put("username", "anna");
        row.put("password", "secret1");
        // A credentials row for the server's protocol, host and port, which the download request
        // turns into its Authorization header.
        DatabaseProvider.getInstance(activity).getWritableDatabase().insertOrThrow("htaccess_storage", null, row);
        activity.findViewById(R.id.rad_pdf).performClick();
        activity.findViewById(R.id.btn_continue).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(dm).getRequestCount() == 1);
        var request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://127.0.0.1:18437/receipt/" + purchaseId + ".pdf", request.getUri().toString());
        assertEquals("Receipt" + purchaseId + ".pdf", request.getTitle().toString());
        // The expected headers are fixed strings: the Authorization header from the stored row
        // followed by Accept-Language.
        assertEquals("[Pair{Authorization Basic YW5uYTpzZWNyZXQx}, Pair{Accept-Language en}]", request.getRequestHeaders().toString());
        await(() -> activity.getEosFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void purchaseUnknownToServerShowsUnknownErrorAndStays() throws Exception {
        // Emptying the server's purchases makes the receipt request fail with the unknown error
        // while the screen stays open.
        server.purchases.clear();
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("An unknown error occurred.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, activity.getEosFragmentManager().getBackStackEntryCount());
        assertTrue(server.mails.isEmpty());
    }
}
