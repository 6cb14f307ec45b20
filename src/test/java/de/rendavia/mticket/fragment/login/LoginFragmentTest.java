/*
 * Runs the login screen inside TickeosActivity against a local TicketShopServer that is started
 * fresh for each test. The tests cover a login screen opened as the only screen and a wrong
 * password. They also cover a screen that requires authentication, which must show the login first
 * and come back to itself after a successful login. The last test checks that pressing back on
 * that login also leaves the protected screen.
 */
package de.rendavia.mticket.fragment.login;

import static de.rendavia.mticket.peer.storage.CustomerStorageTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import ticketshop.TicketShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** A screen that only a logged-in user may see. */
    public static class AccountFragment extends TickeosBaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(getContext());
        }

        @Override
        public boolean isAuthenticationRequired() {
            // The tests expect this flag to bring a login screen in front of the fragment while no
            // session exists.
            return true;
        }
    }

    private TicketShopServer server;
    private TickeosActivity activity;

    @Before
    public void start() throws Exception {
        // Each test gets its own server, started before the activity is built and stopped after
        // the test.
        server = TicketShopServer.start();
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }


    private Fragment top() {
        // The fragment shown in the activity's content container, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.tickeos_content);
    }

    private void login(String user, String password) {
        // The fields are filled only once the login screen is on top and resumed, so the text
        // lands in its views and not in a screen still being added.
        await(() -> top() instanceof LoginFragment && top().isResumed());
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void rightPasswordStartsSessionAndClosesTheRootLoginScreen() {
        activity.getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
        login("anna", "secret1");
        // These are checked right after the click, while the login screen still shows its title
        // and one button in the button container.
        assertEquals("Login", activity.getTitle().toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.button_container)).getChildCount());
        // Because the login screen was the only one, a successful login finishes the activity; the
        // session is checked after that.
        await(activity::isFinishing);
        assertTrue(SessionManager.isLoggedIn(activity));
    }

    @Test
    public void wrongPasswordShowsErrorDialogAndStartsNoSession() {
        activity.getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
        login("anna", "wrong");
        // The error arrives as a dialog whose message is the wrong-credentials string, and the
        // activity stays open.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_wrong_auth), shadowOf(dialog).getMessage().toString());
        assertFalse(SessionManager.isLoggedIn(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void screenRequiringAuthenticationShowsLoginFirstThenItself() {
        activity.getEosFragmentManager().addFragment(new AccountFragment(), "AccountFragment");
        login("ben", "secret2");
        // After login, the screen that asked for it comes to the top instead of the activity
        // closing.
        await(() -> top() instanceof AccountFragment);
        assertTrue(SessionManager.isLoggedIn(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheLoginInFrontLeavesTheProtectedScreenToo() {
        activity.getEosFragmentManager().addFragment(new AccountFragment(), "AccountFragment");
        activity.getEosFragmentManager().addFragment(new AccountFragment(), "AccountFragment2");
        // Two added protected screens leave three back-stack entries; the test waits until the top
        // one is resumed before pressing back.
        await(() -> activity.getEosFragmentManager().getBackStackEntryCount() == 3 && top().isResumed());
        activity.onBackPressed();
        // One back press must leave a single entry, a resumed LoginFragment, and a second press
        // finishes the activity.
        await(() -> activity.getEosFragmentManager().getBackStackEntryCount() == 1 && top() instanceof LoginFragment && top().isResumed());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
