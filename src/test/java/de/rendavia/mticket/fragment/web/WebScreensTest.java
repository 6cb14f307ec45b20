/*
 * Drives the app's web-based screens under Robolectric against the local ticket shop server:
 * TConnect login from the login list, the TConnect browser's result and back navigation, and the
 * browser purchase flow. No real browser follows redirects here, so a test asks the server for the
 * Location header with redirect and hands that address to the WebView's client through browse,
 * which then idles the main looper so posted work runs. Each test gets a fresh activity and a
 * tconnect_server table reset to two rows, and reads the resulting fragment stack through top.
 */
package de.rendavia.mticket.fragment.web;

import static de.rendavia.mticket.peer.storage.CustomerStorageTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.device.DeviceIdentifier;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.tconnect.ServerRepository;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ticketshop.TicketShopServer;

/** The TConnect login, the TConnect browser and the web purchase: the run plays the browser by handing addresses to the WebView's client. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * A bare fragment whose authentication requirement the test sets and which records the last
     * result delivered to it, so a test can check what a browser fragment returned to its target;
     * with auth set, adding it brings up the login list first, which tconnectLogin relies on.
     */
    public static class Screen extends TickeosBaseFragment {
        boolean auth;
        Intent data;
        int result;

        @Override
        public boolean isAuthenticationRequired() {
            return auth;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.result = resultCode;
            this.data = data;
        }
    }

    /**
     * Every TConnect address and shop address in these tests is built from this base, so all of
     * them reach the server started in setUp.
     */
    private static final String BASE = "http://127.0.0.1:18437/web/";
    private TicketShopServer server;
    private TickeosActivity activity;
    private EosFragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = TicketShopServer.start();
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        fm = activity.getEosFragmentManager();
        // Emptying the table first means only the rows added here exist, which the row counts and
        // positions asserted later depend on.
        DatabaseProvider.getInstance(activity).getWritableDatabase().delete("tconnect_server", null, null);
        addServer(1, "vgn-live", "tc1", "City Login");
        addServer(2, "vgn-demo", "tc9", "Demo Login");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores a TConnect server whose login and done addresses lie under BASE/tconnect/serverId/,
     * so the server serves the login page and the browser can recognise the done address; the
     * param columns name the query parameters the done address carries, which
     * tconnectBrowserResultAndBack reads back.
     */
    private void addServer(int id, String backend, String serverId, String label) {
        ContentValues v = new ContentValues();
        v.put("_ID", id);
        v.put("backend", backend);
        v.put("server_id", serverId);
        v.put("label", label);
        v.put("auth_uri", BASE + "tconnect/" + serverId + "/login");
        v.put("done_uri", BASE + "tconnect/" + serverId + "/done");
        v.put("request_code_param", "code");
        v.put("request_error_param", "error");
        v.put("request_error_desc_param", "error_description");
        DatabaseProvider.getInstance(activity).getWritableDatabase().insert("tconnect_server", null, v);
    }


    /** The address the browser is sent to after loading url. */
    private static String redirect(String url) throws Exception {
        // With redirects off, getHeaderField makes the request and returns the server's Location,
        // or null if it sends none; the connection is closed on both paths.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls shouldOverrideUrlLoading on the client the fragment installed, as a WebView would on
     * navigation; its return value is ignored, and the idle runs whatever the client posted to the
     * main looper.
     */
    private static void browse(TickeosBaseFragment screen, String url) {
        WebView web = (WebView) screen.getView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    /**
     * The fragment now in the tickeos_content container, i.e. the screen the user would see.
     */
    private TickeosBaseFragment top() {
        return (TickeosBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tickeos_content);
    }

    /** The login screen's TConnect row at this position, laid out. */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_tconnect_servers);
        list.measure(500, 1000);
        list.layout(0, 0, 500, 1000);
        return list.getChildAt(position);
    }

    @Test
    public void tconnectLogin() throws Exception {
        // Three rows exist but the list is expected to show two, so the row with the other backend
        // value is left out; tc1 comes first and the added tc2 second.
        addServer(3, "vgn-live", "tc2", "Uni Login");
        Screen screen = new Screen();
        screen.auth = true;
        fm.addFragment(screen, "screen");
        idle();
        assertEquals(2, ((RecyclerView) row(0).getParent()).getChildCount());
        assertEquals("Uni Login", ((TextView) row(1).findViewById(R.id.tv_label)).getText().toString());
        row(0).performClick();
        idle();
        String login = BASE + "tconnect/tc1/login";
        assertEquals(login, shadowOf((WebView) top().getView()).getLastLoadedUrl());
        // The wrong password makes the server redirect to an address the browser turns into an
        // error dialog, and no session is started.
        browse(top(), redirect(login + "?username=anna&password=wrong"));
        assertEquals("Wrong user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(SessionManager.isLoggedIn(activity));

        // After the failed attempt the login list is on screen again, so row 0 can be clicked once
        // more.
        row(0).performClick();
        idle();
        browse(top(), redirect(login + "?username=anna&password=secret1"));
        // On success the browser and login list go away and the original screen is back on top;
        // await polls because the login finishes asynchronously.
        await(() -> top() == screen);
        assertTrue(SessionManager.isLoggedIn(activity));
    }

    @Test
    public void tconnectLoginOnTheRootLoginScreenClosesTheActivity() throws Exception {
        // Here the login list is the root screen instead of sitting above another screen, and a
        // successful login finishes the whole activity.
        fm.addFragment(new LoginFragment(), "LoginFragment");
        idle();
        row(0).performClick();
        idle();
        browse(top(), redirect(BASE + "tconnect/tc1/login?username=anna&password=secret1"));
        await(activity::isFinishing);
    }

    /**
     * Opens the TConnect browser for server with target as its target fragment under request code
     * 1, then idles so its view and first load exist.
     */
    private TConnectBrowserFragment open(TConnectServer server, Screen target) {
        TConnectBrowserFragment browser = new TConnectBrowserFragment(server, "City Login");
        browser.setTargetFragment(target, 1);
        fm.addFragment(browser, "browser");
        idle();
        return browser;
    }

    @Test
    public void tconnectBrowserResultAndBack() {
        // get(0) is expected to be tc1, as the EXTRA_SERVER_ID assertion below confirms.
        TConnectServer tc1 = new ServerRepository(activity).queryAll(null, true, null).get(0);
        Screen target = new Screen();
        fm.addFragment(target, "target");
        fm.addFragment(new Screen(), "middle");
        // A done address with error parameters closes the browser and passes server id, error and
        // description to target with no request code; the plus in No+access decodes to a space.
        browse(open(tc1, target), BASE + "tconnect/tc1/done?error=denied&error_description=No+access");
        assertEquals("tc1", target.data.getStringExtra(TConnectBrowserFragment.EXTRA_SERVER_ID));
        assertNull(target.data.getStringExtra(TConnectBrowserFragment.EXTRA_REQUEST_CODE));
        assertEquals("denied", target.data.getStringExtra(TConnectBrowserFragment.EXTRA_ERROR));
        assertEquals("No access", target.data.getStringExtra(TConnectBrowserFragment.EXTRA_ERROR_MESSAGE));
        // A done address with a code delivers RESULT_OK and the code, and middle stays on top, so
        // the browser removes only itself.
        browse(open(tc1, target), BASE + "tconnect/tc1/done?code=abc");
        assertEquals("abc", target.data.getStringExtra(TConnectBrowserFragment.EXTRA_REQUEST_CODE));
        assertEquals(Activity.RESULT_OK, target.result);
        assertEquals("middle", top().getTag());

        open(tc1, target);
        activity.onBackPressed();
        idle();
        assertEquals("middle", top().getTag());
        // onlineAvailable is changed by reflection on the active backend; while it is false, back
        // from the browser also skips middle and lands on target. The finally block turns it back
        // on so later code sees the backend online.
        ReflectionHelpers.setField(BackendManager.getActiveBackend(), "onlineAvailable", false);
        try {
            open(tc1, target);
            activity.onBackPressed();
            idle();
            assertEquals(target, top());
        } finally {
            ReflectionHelpers.setField(BackendManager.getActiveBackend(), "onlineAvailable", true);
        }
    }

    @Test
    public void webPurchase() throws Exception {
        // Collects the success and checkout flags of each finished purchase, in order.
        List<Boolean> heard = new ArrayList<>();
        TickeosLibrary.addPurchaseEventListener(new TickeosLibraryPurchaseEventListener() {
            public void onPurchaseFinished(boolean success, boolean checkout) {
                heard.add(success);
                heard.add(checkout);
            }

            public void onPurchaseInterrupted() {
            }
        });
        Screen target = new Screen();
        fm.addFragment(target, "target");
        // Runs the purchase twice, cancelled from the menu and then completed through the shop's
        // buy redirect, each time after a fresh login and session.
        for (String end : new String[]{"cancel", "done"}) {
            new LoginRequest(activity, "anna", "secret1").call();
            SessionManager.startSession(activity, false);
            BrowserPurchaseFragment shop = new BrowserPurchaseFragment(BASE + "shop", "Shop");
            shop.setTargetFragment(target, 2);
            fm.addFragment(shop, "shop");
            idle();
            WebView web = (WebView) shop.getView();
            assertEquals(BASE + "shop", shadowOf(web).getLastLoadedUrl());
            // The shop page is requested with the device identifier as a Device-Identifier header;
            // the buy address sent later carries the same identifier.
            assertEquals(DeviceIdentifier.get(activity), shadowOf(web).getLastAdditionalHttpHeaders().get("Device-Identifier"));
            if (end.equals("cancel")) {
                assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cancel));
            } else {
                browse(shop, redirect(BASE + "shop/buy?device=" + DeviceIdentifier.get(activity)));
            }
            idle();
            // Both endings log the user out and return to target; only done delivers RESULT_OK,
            // and after cancel the result is 0.
            assertFalse(SessionManager.isLoggedIn(activity));
            assertEquals(target, top());
            assertEquals(end.equals("done") ? Activity.RESULT_OK : 0, target.result);
        }
        // The cancel run adds nothing here; only the done run reports, with success true and
        // checkout false.
        assertEquals(List.of(true, false), heard);
    }
}
