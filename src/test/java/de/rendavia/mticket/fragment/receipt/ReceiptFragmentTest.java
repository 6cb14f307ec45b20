package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import ticketshop.TicketShopServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {
    private TicketShopServer server;
    private TickeosActivity activity;

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        server = TicketShopServer.start();
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        java.lang.reflect.Field instance = DatabaseProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // purchase Shop42 as the confirmation screen leaves it: its ticket rows here, its record at the server
        SQLiteDatabase db = DatabaseProvider.getInstance(activity).getWritableDatabase();
        ContentValues ticket = new ContentValues();
        ticket.put("ticket_id", "T1");
        ticket.put("purchase_id", "Shop42");
        ticket.put("backend_key", "vgn-live");
        db.insertOrThrow("ticket", null, ticket);
        new TicketMeta(DatabaseProvider.getInstance(activity)).insert(
                new BaseTicketMeta("M1", "Shop42", "vgn-live", "Day ticket", null, "C7", 0, 0, 0, null, null));
        JsonObject purchase = new JsonObject();
        purchase.addProperty("customerCode", "C7");
        server.purchases.put("Shop42", purchase);
        activity.getEosFragmentManager().addFragment(new Fragment(), "Root");
        activity.getEosFragmentManager().addFragment(new ReceiptFragment("Shop42"), "ReceiptFragment");
        await(() -> activity.findViewById(R.id.btn_continue) != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private EditText email() {
        return activity.findViewById(R.id.tv_email);
    }

    @Test
    public void emailIsPrefilledForAuthorizedSessionAndRecordedAtServer() throws Exception {
        new LoginRequest(activity, "anna", "secret1").call();
        SessionManager.startSession(activity, false);
        activity.getEosFragmentManager().addFragment(new ReceiptFragment("Shop42"), "ReceiptFragment");
        await(() -> email() != null && "anna".equals(email().getText().toString()));
        email().setText("anna@example.org");
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("[anna@example.org Shop42]", server.mails.toString());
        assertEquals("The receipt for purchase Shop42 was sent to anna@example.org.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyAddressShowsFieldErrorAndSendsNothing() throws Exception {
        activity.findViewById(R.id.btn_continue).performClick();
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
        DatabaseProvider.getInstance(activity).getWritableDatabase().insertOrThrow("htaccess_storage", null, row);
        activity.findViewById(R.id.rad_pdf).performClick();
        activity.findViewById(R.id.btn_continue).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService("download");
        await(() -> shadowOf(dm).getRequestCount() == 1);
        var request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://127.0.0.1:18437/receipt/Shop42.pdf", request.getUri().toString());
        assertEquals("Receipt42.pdf", request.getTitle().toString());
        assertEquals("[Pair{Authorization Basic YW5uYTpzZWNyZXQx}, Pair{Accept-Language en}]", request.getRequestHeaders().toString());
        await(() -> activity.getEosFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void purchaseUnknownToServerShowsUnknownErrorAndStays() throws Exception {
        server.purchases.clear();
        email().setText("anna@example.org");
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("An unknown error occurred.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, activity.getEosFragmentManager().getBackStackEntryCount());
        assertTrue(server.mails.isEmpty());
    }
}
