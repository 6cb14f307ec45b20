/*
 * Builds the login screen and drives its two ways in. One is a name and password sent in a
 * LoginRequest. The other is a TConnect server picked from a list, whose browser result is
 * exchanged in a TConnectAuthorizeRequest. Both paths share onPreRequest and onPostLogin, which
 * lock the login button and show progress while a request runs and undo that in the callback's
 * cleanup. Success starts the session and hands over to the subclass hooks. The setters for
 * anonymous purchase, TConnect and name editing may be called before the view exists; they keep
 * their value in a field that onCreateView applies later.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.ErrorDialogHelper;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.tconnect.ServerRepository;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.tconnect.TConnectAuthorizeRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import de.rendavia.mticket.tracking.TrackingManager;
import de.rendavia.network.error.RequestError;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * Login form: user name, password, stay-logged-in, the login button in its container, register
 * and forgot-password (the backend's pages in a browser) and, while enabled, anonymous purchase.
 * onLogin checks the credentials with the server; success starts the session.
 */
public abstract class BaseLoginFragment extends BaseCartFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    protected EditText mEditTextUsername;
    protected EditText mEditTextPassword;
    protected CheckBox mCheckboxStayLoggedIn;
    protected ViewGroup mButtonContainer;
    protected View mButtonLogin;
    protected String mTrackLoginButton;
    protected String mTrackForgotPasswordButton;
    private View buttonRegister;
    private View buttonForgotPassword;
    private View buttonBuyAnon;
    /**
     * Kept here so that a call made before onCreateView still takes effect once the button exists.
     * The default shows the button.
     */
    private boolean buyAnonEnabled = true;
    /**
     * Only onCreateView reads this, so it must be set before the view is created for the server
     * list to appear.
     */
    private boolean tConnectEnabled;
    /**
     * Request code that ties the browser screen's result to this fragment in onActivityResult.
     */
    private static final int REQUEST_TCONNECT = 31;
    /**
     * The default true leaves the name field editable.
     */
    private boolean allowNameChange = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tickeos_fragment_login, container, false);
        mProgressbarHorizontal = rootView.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = rootView.findViewById(R.id.progressbar_text);
        mEditTextUsername = rootView.findViewById(R.id.et_username);
        mEditTextPassword = rootView.findViewById(R.id.et_password);
        mEditTextPassword.setOnEditorActionListener(this);
        mCheckboxStayLoggedIn = rootView.findViewById(R.id.chk_stay_logged_in);
        // The checkbox starts from the last saved choice, unchecked by default, and every change
        // is saved at once.
        mCheckboxStayLoggedIn.setChecked(SharedPrefsReader.getBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, false));
        mCheckboxStayLoggedIn.setOnCheckedChangeListener((box, checked) -> saveCheckboxState(checked));
        mButtonContainer = rootView.findViewById(R.id.button_container);
        mButtonLogin = rootView.findViewById(R.id.btn_login);
        buttonRegister = rootView.findViewById(R.id.btn_register);
        buttonForgotPassword = rootView.findViewById(R.id.btn_forgot_password);
        buttonBuyAnon = rootView.findViewById(R.id.btn_buy_anon);
        // One listener serves all four buttons; onClick tells them apart by identity.
        for (View button : new View[]{mButtonLogin, buttonRegister, buttonForgotPassword, buttonBuyAnon}) {
            button.setOnClickListener(this);
        }
        // Applies values that were set before the view existed.
        setBuyAnonEnabled(buyAnonEnabled);
        setAllowNameChange(allowNameChange);
        if (tConnectEnabled) {
            // Reads the stored servers; an empty result keeps the list hidden.
            List<TConnectServer> servers = new ServerRepository(mActivity).queryAll(null, true, null);
            RecyclerView list = rootView.findViewById(R.id.rv_tconnect_servers);
            list.setLayoutManager(new LinearLayoutManager(mActivity));
            // A tap on a row opens that server's login page in a browser screen.
            list.setAdapter(new TConnectServerAdapter(servers, this::openTConnectServer));
            list.setVisibility(servers.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return rootView;
    }

    /** A view state saved before the login must not empty the logged-in user's name again. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This has to run after super, because super is where the saved text is put back into the
        // field.
        setAllowNameChange(allowNameChange);
    }

    /** Opens the server's login page; its result comes back to onActivityResult. */
    @SuppressWarnings("deprecation")
    private void openTConnectServer(TConnectServer server) {
        TConnectBrowserFragment browser = new TConnectBrowserFragment(server, server.getLabel());
        // Setting the target fragment with REQUEST_TCONNECT is how the browser's result reaches
        // onActivityResult below.
        browser.setTargetFragment(this, REQUEST_TCONNECT);
        getEosFragmentManager().addFragment(browser, "TConnectBrowserFragment");
    }

    /** A TConnect login's result: its error is shown, else its request code is authorized. */
    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the base class. A cancelled result or one without data is
        // ignored.
        if (requestCode != REQUEST_TCONNECT) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            String error = data.getStringExtra(TConnectBrowserFragment.EXTRA_ERROR);
            if (error != null) {
                String message = data.getStringExtra(TConnectBrowserFragment.EXTRA_ERROR_MESSAGE);
                // Shows the readable message when there is one, else the error text itself.
                ErrorDialogHelper.showError(mActivity, message != null ? message : error);
                return;
            }
            // Locks the login button and shows progress; onCleanup is where this is undone.
            onPreRequest();
            new RequestCallback<JsonObject>(this) {
                @Override
                protected void onCleanup() {
                    onPostLogin();
                }

                @Override
                protected void onSuccess(JsonObject reply) {
                    // This session starts without the remember flag, unlike the password login.
                    SessionManager.startSession(mActivity, false);
                    // Expects the reply to carry a web_token string, which goes to the subclass
                    // hook.
                    onTConnectAuthorizeSuccessful(reply.get("web_token").getAsString());
                }
            }.execute(new TConnectAuthorizeRequest(mActivity,
                    data.getStringExtra(TConnectBrowserFragment.EXTRA_SERVER_ID),
                    data.getStringExtra(TConnectBrowserFragment.EXTRA_REQUEST_CODE)));
        }
    }

    public void setBuyAnonEnabled(boolean enabled) {
        buyAnonEnabled = enabled;
        // The button is null before onCreateView; the stored flag is applied there.
        if (buttonBuyAnon != null) {
            buttonBuyAnon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setTConnectEnabled(boolean enabled) {
        tConnectEnabled = enabled;
    }

    /** false: the field shows the logged-in user's name and cannot be edited. */
    public void setAllowNameChange(boolean allow) {
        allowNameChange = allow;
        // The field is null before the view exists. onCreateView and onViewStateRestored apply the
        // stored flag later.
        if (mEditTextUsername != null) {
            mEditTextUsername.setEnabled(allow);
            if (!allow) {
                try {
                    mEditTextUsername.setText(SessionManager.getUsername(mActivity));
                } catch (NoUsernameException e) {
                    mEditTextUsername.setText("");
                }
            }
        }
    }

    public void hideRegisterButtons() {
        // Must be called after onCreateView, since the button is null before it.
        buttonRegister.setVisibility(View.GONE);
    }

    public void setTrackLoginButton(String name) {
        mTrackLoginButton = name;
    }

    public void setTrackForgotPasswordButton(String name) {
        mTrackForgotPasswordButton = name;
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonLogin) {
            // An event is tracked only when a name was set for it.
            if (mTrackLoginButton != null) {
                TrackingManager.getInstance().trackButtonEvent(mTrackLoginButton);
            }
            // Reads the fields at click time, so the Done key and the button send the same values.
            onLogin(mEditTextUsername.getText().toString(), mEditTextPassword.getText().toString(),
                    mCheckboxStayLoggedIn.isChecked());
        } else if (v == buttonRegister) {
            openPage(BackendManager.getActiveBackend().getRegisterUrl());
        } else if (v == buttonForgotPassword) {
            if (mTrackForgotPasswordButton != null) {
                TrackingManager.getInstance().trackButtonEvent(mTrackForgotPasswordButton);
            }
            openPage(BackendManager.getActiveBackend().getForgotPasswordUrl());
        } else if (v == buttonBuyAnon) {
            doAnonymousPurchase();
        }
    }

    private void openPage(String url) {
        // Hands the backend's page to whichever app handles viewing that address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The Done key on the password field acts as the login button. While a request has the
        // button disabled it does nothing, which keeps a second login from starting.
        if (actionId == EditorInfo.IME_ACTION_DONE && mButtonLogin.isEnabled()) {
            onClick(mButtonLogin);
            return true;
        }
        return false;
    }

    /** Checks the credentials with the server; success starts the session, 401 is a wrong login. */
    protected void onLogin(String username, String password, final boolean rememberLogin) {
        onPreRequest();
        new RequestCallback<Void>(this) {
            @Override
            protected void onCleanup() {
                onPostLogin();
            }

            @Override
            protected void onSuccess(Void data) {
                // The stay-logged-in choice decides how the session is kept and is passed on to
                // the subclass.
                SessionManager.startSession(mActivity, rememberLogin);
                onLoginSuccessfull(rememberLogin);
            }

            @Override
            protected void onError(RequestError error) {
                // A 401 goes to onWrongAuth, which subclasses may override; every other error
                // takes the callback's default handling.
                HttpResponseStatus status = error.getResponse().getStatus();
                if (status.getStatusCode() == 401) {
                    onWrongAuth(status);
                } else {
                    super.onError(error);
                }
            }
        }.execute(new LoginRequest(mActivity, username, password));
    }

    protected void onPreRequest() {
        mButtonLogin.setEnabled(false);
        updateProgressBar(true, "");
    }

    protected void onPostLogin() {
        mButtonLogin.setEnabled(true);
        updateProgressBar(false, "");
    }

    protected void onWrongAuth(HttpResponseStatus status) {
        ErrorDialogHelper.createDialog(mActivity, status).show();
    }

    protected void saveCheckboxState(boolean checked) {
        SharedPrefsReader.putBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, checked);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Runs after the base setup, so this clear has the last word on the navigation state.
        getNavigationController().clear();
    }

    /**
     * Called once a password login has started the session.
     */
    protected abstract void onLoginSuccessfull(boolean rememberLogin);

    /**
     * Called from the anonymous-purchase button.
     */
    protected abstract void doAnonymousPurchase();

    /** A TConnect server authorized the user with this web token. */
    protected void onTConnectAuthorizeSuccessful(String receivedWebToken) {
    }
}
