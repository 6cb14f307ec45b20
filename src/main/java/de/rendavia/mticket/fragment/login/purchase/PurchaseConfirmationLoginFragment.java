/*
 * Login screen shown before a purchase: the user confirms the buy by typing the password for a
 * fixed username, or with a biometric prompt, and the buy request is then sent with those
 * credentials. onCreateView chooses the buy button from the cart's payment: Google Pay, PayPal,
 * confirm-only, a price label or a plain login button. phase is 0 at start, 1 while a biometric
 * prompt runs and 2 once it is done or skipped; it is saved with the instance state. onLogin leads
 * to onLoginSuccessfull, which either starts payment initialisation, shows a removed-product
 * dialog, or sends the buy request. Errors go to PurchaseHelper, which calls back through the
 * PurchaseErrorListener methods to retry or cancel.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.ErrorDialogHelper;
import de.rendavia.mticket.PaymentServiceChecker;
import de.rendavia.mticket.biometric.BiometricLogin;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.fragment.PurchaseErrorListener;
import de.rendavia.mticket.fragment.PurchaseHelper;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPrice;
import de.rendavia.mticket.model.price.CartPriceResponse;
import de.rendavia.mticket.model.purchase.ProductBuyInfo;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.RequestProgress;
import de.rendavia.mticket.request.purchase.BuyRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import de.rendavia.mticket.tracker.PurchaseTracker;
import de.rendavia.mticket.tracking.TrackingManager;
import de.rendavia.mticket.util.FingerprintUtils;
import de.rendavia.mticket.util.LoadingIndicator;
import de.rendavia.mticket.util.LocaleUtils;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.network.error.RequestError;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;

/**
 * As OnCancelListener it marks the biometric phase finished; as PurchaseErrorListener it receives
 * the error, retry and cancel steps from PurchaseHelper.
 */
public class PurchaseConfirmationLoginFragment extends BaseLoginFragment
        implements DialogInterface.OnCancelListener, PurchaseErrorListener {

    /**
     * Created once in onCreateView and kept when the view is recreated, since it lives on the
     * fragment instance.
     */
    private PurchaseHelper purchaseHelper;

    /**
     * Each key carries the class name as a prefix so it does not clash with other entries in the
     * same Bundle.
     */
    private static final String REQUEST_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".REQUEST";
    private static final String USERNAME_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".USERNAME";
    private static final String PASSWORD_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".PASSWORD";
    private static final String REMEMBER_LOGIN_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".REMEMBER_LOGIN";
    private static final String PHASE_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".PHASE";
    private static final String REQUEST_PENDING_KEY = PurchaseConfirmationLoginFragment.class.getName()
            + ".REQUEST_PENDING";
    private static final String DIALOG_STATE_KEY = PurchaseConfirmationLoginFragment.class.getName()
        + ".DIALOG_STATE";

    /**
     * Read back from the arguments in onCreate; prepared and sent by fireBuyRequest and each
     * retry.
     */
    private PurchaseRequest request;

    /**
     * Only 0, 1 and 2 are used: onResume sets 1 when a biometric prompt starts and 2 otherwise,
     * and onCancel and setPhaseCompleted set 2.
     */
    private int phase = 0;
    private BiometricLogin fingerprintHelper = null;
    /**
     * Callback of the most recent buy request; onSaveInstanceState checks whether it is still
     * running.
     */
    private RequestCallback<ProductBuyInfo> pendingRequest;
    /** Set when onSaveInstanceState cancels a running buy request; onResume sends it again. */
    private boolean requestCancelled;
    /**
     * Kept so that a resent request uses the same choice as the first attempt.
     */
    private boolean rememberLogin;

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the arguments
     * Bundle supplies the cart context and the request.
     */
    public PurchaseConfirmationLoginFragment() {}

    public PurchaseConfirmationLoginFragment(
            CartContext cartContext,
            PurchaseRequest request) {
        this();

        // A newly built fragment has no arguments yet, so a Bundle is created before anything is
        // put into it.
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }

        // A global cart context is not stored; a non-global one is stored only when it is a
        // FragmentCartContext, which can be put in the Bundle as a Parcelable.
        if (!cartContext.isGlobal()) {
            if (cartContext instanceof FragmentCartContext) {
                FragmentCartContext fragmentContext = (FragmentCartContext)cartContext;
                this.getArguments().putParcelable(ARG_CART_CONTEXT, fragmentContext);
            }
        }

        // Keeping the request in the arguments lets it survive recreation; onCreate reads it back.
        this.getArguments().putParcelable(REQUEST_KEY, request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTrackLoginButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_buy));
        setTrackForgotPasswordButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_forgot_password));

        if (this.getArguments() != null) {
            if (this.getArguments().containsKey(REQUEST_KEY)) {
                this.request = this.getArguments().getParcelable(REQUEST_KEY);
                LogCat.v("PurchaseConfirmationLoginFragment", "onCreate getArguments().containsKey(ARG_REQUEST)");
            }
        }

        if (savedInstanceState != null) {
            // A missing key yields 0. When a biometric prompt was running (phase 1), a helper is
            // created again; onResume may still replace it.
            this.phase = savedInstanceState.getInt(PHASE_KEY);

            if (this.phase == 1) {
                if (fingerprintHelper == null) {
                    fingerprintHelper = new BiometricLogin(getActivity(), this);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        setBuyAnonEnabled(false);

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // username can not be changed in this case
        setAllowNameChange(false);

        // registering a user is not allowed here
        hideRegisterButtons();

        Payment payment = getCartContextProvider().getCartContext()
            .getPayment();
        CartPriceResponse cartPriceResponse =
                getCartContextProvider().getCartContext().getCartPriceResponse();

        // With no payment, the button set up by the base class is left as it is.
        if (payment != null) {
            // Google Pay replaces the button only when Play services report success and the wallet
            // is ready to pay; otherwise the base button stays. Inflating with attachToRoot false
            // returns the button itself, which is then added to the container.
            if (payment.getMethod().equalsIgnoreCase("logpay_wallet_google_pay")) {
                if (GooglePayAccessor.getPlayServicesStatus(getContext())
                        == ConnectionResult.SUCCESS) {
                    if (GooglePayAccessor.getInstance(getContext()).isReadyToPay()) {
                        mButtonContainer.removeAllViews();
                        mButtonLogin =
                            inflater.inflate(R.layout.buy_with_googlepay_button, mButtonContainer, false);
                        mButtonLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This click calls onLogin directly rather than going through
                                // onClick, and tracks the press only when a tracking label is set.
                                String username = mEditTextUsername.getText().toString();
                                if (mTrackLoginButton != null) {
                                    TrackingManager.getInstance().trackButtonEvent(mTrackLoginButton);
                                }
                                String password = mEditTextPassword.getText().toString();
                                boolean rememberLogin = mCheckboxStayLoggedIn.isChecked();
                                onLogin(username, password, rememberLogin);
                            }
                        });
                        mButtonContainer.addView(mButtonLogin);
                    }
                }
            } else if (payment.getProvider().equalsIgnoreCase("paypal")) {
                // The PayPal button replaces the base one only when the provider config checks out
                // as available.
                if (new PaymentServiceChecker(getContext()).checkAvailability(payment.getProviderConfig())
                        == ConnectionResult.SUCCESS) {
                    mButtonContainer.removeAllViews();

                    // A billing agreement gets the logo on the left; otherwise the logo sits on
                    // the right for German and on the left for every other language.
                    if (payment.isBillingAgreement()) {
                        mButtonLogin = inflater
                            .inflate(R.layout.tickeos_button_buy_with_paypal_logo_left, mButtonContainer,
                                false);
                    } else {
                        if (LocaleUtils.getLanguage(getContext().getResources()).equals("de"))
                            mButtonLogin = inflater
                                .inflate(R.layout.tickeos_button_proceed_with_paypal_logo_right, mButtonContainer,
                                    false);
                        else
                            mButtonLogin = inflater
                                    .inflate(R.layout.tickeos_button_proceed_with_paypal_logo_left, mButtonContainer,
                                            false);
                    }

                    mButtonLogin.setId(4321);
                    mButtonContainer.addView(mButtonLogin);
                    mButtonLogin.setOnClickListener(this);
                }
            } else if (payment.isConfirmOnly()) {
                // Confirm-only payments get the inline button labelled as a confirmation, with no
                // price.
                mButtonContainer.removeAllViews();
                View view = inflater
                    .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                mButtonLogin = view.findViewById(R.id.btn_login);
                mButtonLogin.setClickable(true);
                mButtonLogin.setOnClickListener(this);

                if(mButtonLogin instanceof Button) {
                    ((Button)mButtonLogin).setText(getString(R.string.login_btn_confirm));
                }
            } else {
                // The label shows the total of an active payment fee if there is one, otherwise
                // the cart amount, each formatted with the cart's currency.
                if (cartPriceResponse != null && cartPriceResponse.getCartPrice() != null) {

                    CartPrice cartPrice = cartPriceResponse.getCartPrice();
                    String priceString = "";
                    if(payment.hasFee()
                        && payment.getFee().isActive()) {
                        priceString = PriceFormatter
                            .format(payment.getFee().getTotal(),
                                cartPrice.getCurrency());
                    }
                    else {
                        priceString = PriceFormatter.format(cartPrice.getAmount(),
                            cartPrice.getCurrency());
                    }

                    mButtonContainer.removeAllViews();
                    View view = inflater
                        .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                    mButtonLogin = view.findViewById(R.id.btn_login);
                    mButtonLogin.setClickable(true);
                    mButtonLogin.setOnClickListener(this);

                    if (mButtonLogin instanceof Button) {
                        // compareTo is used because BigDecimal.equals depends on scale: 0.00
                        // compared with ZERO gives 0 here, while equals would be false. A zero
                        // cart shows the validate text when the cart holds only credits and the
                        // price-zero text otherwise.
                        if (cartPrice.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                            if (getGlobalCartContext().hasOnlyCredits()) {
                                ((Button) mButtonLogin).setText(getString(R.string.login_btn_buy_validate));
                            } else {
                                ((Button) mButtonLogin).setText(getString(R.string.login_btn_buy_price_zero));
                            }
                        } else {
                            ((Button) mButtonLogin).setText(String.format(getString(R.string.login_btn_buy_for), priceString));
                        }
                    }
                } else {
                    // Without a cart price, a plain inline button is used with the text from its
                    // layout.
                    mButtonContainer.removeAllViews();
                    View view = inflater
                        .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                    mButtonLogin = view.findViewById(R.id.btn_login);
                    mButtonLogin.setClickable(true);
                    mButtonLogin.setOnClickListener(this);
                }
            }
        }

        if(purchaseHelper == null)
            purchaseHelper = new PurchaseHelper(getActivity(), getCartContextProvider(), this);

        // The keyboard opens only at phase 0 and when no helper dialog is showing, so it does not
        // come up over a biometric prompt or an error.
        if (!this.purchaseHelper.isDialogShowing() && this.phase == 0) {
            ViewUtils.showKeyboard(mEditTextPassword);
        }

        // 101 is the custom IME action id handled in onEditorAction()
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_buy_short),
            101);
        mEditTextPassword.setOnEditorActionListener(this);

        if(mCheckboxStayLoggedIn != null) {
            mCheckboxStayLoggedIn.setText(mActivity.getResources()
                .getString(R.string.login_confirm_chk_stay));

            // When CHECKBOX_LOGIN is false (it defaults to true), the box is unchecked and made
            // INVISIBLE, which keeps its space in the layout. Otherwise it shows the saved
            // CHECKBOX_CONFIRM_PURCHASE value, which defaults to false.
            if (!SharedPrefsReader.getBoolean(mActivity,
                    MobileShopPrefKey.CHECKBOX_LOGIN, true)) {
                mCheckboxStayLoggedIn.setChecked(false);
                mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
            } else {
                boolean persistenceState = SharedPrefsReader
                    .getBoolean(mActivity,
                        MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE,
                        false);
                mCheckboxStayLoggedIn.setChecked(persistenceState);
                mCheckboxStayLoggedIn.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, a request that onSaveInstanceState cancelled is sent again with the
        // saved remember choice.
        if(savedInstanceState != null && savedInstanceState.getBoolean(REQUEST_PENDING_KEY, false)) {
            this.rememberLogin = savedInstanceState.getBoolean(REMEMBER_LOGIN_KEY);
            onLoginSuccessfull(this.rememberLogin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean fingerprintStarted = false;

        // A biometric prompt starts only from phase 0 or 1, with the fingerprint permission
        // granted, the CHECKBOX_FINGERPRINT_CONFIRMATION preference true (its default), the
        // backend feature enabled, the hardware available and the helper reporting biometrics
        // available. If any of these fails, phase becomes 2, and later resumes at phase 2 never
        // start a prompt.
        if (phase == 0 || phase == 1) {
            boolean useFingerprintConfirmation = SharedPrefsReader.getBoolean(getContext(),
                MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && useFingerprintConfirmation) {

                if (BackendManager.getInstance().isFingerprintConfirmationEnabled()
                    && FingerprintUtils.isFingerprintAvailable(getContext())) {
                    fingerprintHelper = new BiometricLogin(getActivity(), this);
                    if (fingerprintHelper.isBiometricAvailable()) {
                        phase = 1;
                        fingerprintHelper.startAuthentication();
                        fingerprintStarted = true;
                    }
                }
            }
        }

        if (!fingerprintStarted) {
            this.phase = 2;
        }

        // This covers the case where the same instance comes back without being recreated. The
        // flag is cleared first so the request is resent only once.
        if (this.requestCancelled) {
            this.requestCancelled = false;
            onLoginSuccessfull(this.rememberLogin);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // hand the buy data on for request codes 28 and 29
        if ((requestCode == 28 || requestCode == 29) && resultCode == Activity.RESULT_OK) {
            // The buy data is attached to the result Intent before super.onActivityResult, so the
            // data passed on already carries it.
            Bundle extras = new Bundle();
            putBuyData(this.request, extras);
            data.putExtra(BaseCartFragment.EXTRA_EXTRAS, extras);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // phase and rememberLogin are saved so that onCreate and onViewCreated can restore them.
        outState.putBoolean(REMEMBER_LOGIN_KEY, this.rememberLogin);
        outState.putInt(PHASE_KEY, this.phase);
        // A running request is cancelled and flagged so that it is sent again: by onViewCreated
        // after recreation, else by onResume when this fragment comes back.
        if (this.pendingRequest != null && this.pendingRequest.isRunning()) {
            this.pendingRequest.cancel();
            this.requestCancelled = true;
            outState.putBoolean(REQUEST_PENDING_KEY, true);
        }
    }

    @Override
    public void onDestroy() {
        if (fingerprintHelper != null) {
            this.fingerprintHelper = null;
        }
        super.onDestroy();
    }

    /** The buy request confirms the password: it is sent with the credentials typed here. */
    @Override
    protected void onLogin(String username, String password, boolean rememberLogin) {
        // Only the credentials are stored here; rememberLogin is passed on unchanged.
        SessionManager.getInstance(mActivity).setLoginCredentials(new Credentials(username, password));
        onLoginSuccessfull(rememberLogin);
    }

    @Override
    public void onLoginSuccessfull(boolean rememberLogin) {
        // Stored so that a resend after a cancel reuses the same value.
        this.rememberLogin = rememberLogin;
        // The session starts before any of the three branches below, whichever one runs.
        SessionManager.startSession(mActivity, rememberLogin);

        // Payment initialisation takes precedence. Next, when products were removed from the
        // request, the buyer is told and the request is not sent. Only otherwise does the buy go
        // out.
        if (isPaymentInitRequired(getCartContextProvider(), request))
            initPayment(getCartContextProvider(), request);
        else if (request.getRemovedProductCount() > 0) {
            // The summary screen's cart is refreshed only if items remain and that fragment is on
            // the manager.
            if (getCartContextProvider().getCartContext().getCartPriceRequestBody().getItemCount() > 0 && getEosFragmentManager().findFragmentByTag("SummaryFragment") != null)
                ((SummaryFragment) getEosFragmentManager().findFragmentByTag("SummaryFragment")).refreshCart();
            // The dialog cannot be cancelled, so only its button dismisses it, and that button
            // also pops back one screen.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_buy_product_was_removed_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_buy_product_was_removed))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getEosFragmentManager().popBackStack();
                        }
                    }).setCancelable(false).show();
        } else {
            // The loading indicator and progress text are shown before the request goes out;
            // onCleanup hides them again.
            LoadingIndicator.show(getActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
            fireBuyRequest();
        }
    }

    /**
     * Fires the buy request. Used by
     * {@link PurchaseConfirmationLoginFragment#onLoginSuccessfull(boolean)} and when a purchase is retried.
     */
    private void fireBuyRequest() {
        LogCat.i("PurchaseConfirmationLoginFragment",
            "fireOrRefireBuyRequest() ");

        // The request is prepared again before every send, including retries.
        this.request.prepareForRequest();
        BuyRequest requestBase =
            new BuyRequest(getActivity(), this.request);
        // Each send creates a new callback that replaces pendingRequest, so onSaveInstanceState
        // only ever sees the latest one.
        this.pendingRequest =  new RequestCallback<ProductBuyInfo>(this) {
            @Override
            protected void onSuccess(ProductBuyInfo buyInfo) {
                handleProductBuyInfo(request, buyInfo);
            }

            @Override
            protected void onCleanup() {
                // Resets the login state and hides both progress displays once the request ends.
                LogCat.i("PurchaseConfirmationLoginFragment", "doCleanup()");
                onPostLogin();
                updateProgressBar(false, "");
                LoadingIndicator.hide(getActivity());
            }

            @Override
            protected void onProgress(RequestProgress progress) {
            }

            @Override
            protected void onError(RequestError error) {
                // A 401 means the confirming credentials were rejected and gets its own dialog and
                // tracking event; every other status goes to PurchaseHelper, which may call back
                // for a retry or cancel.
                HttpResponseStatus status = error.getResponse().getStatus();
                if (status.getStatusCode() == 401) {
                    // Wrong authentication: show an error message

                    CharSequence errorTitle = getActivity().getText(R.string.error_wrong_confirm_auth_title);
                    CharSequence errorMessage = getActivity().getText(R.string.error_wrong_confirm_auth);

                    AlertDialog.Builder builder = ErrorDialogHelper.createBuilder(getActivity());
                    builder.setTitle(errorTitle)
                        .setMessage(errorMessage)
                        .show();

                    TrackingManager.getInstance().trackErrorEvent("global", errorMessage.toString());
                } else {
                    purchaseHelper.handleError(status, request);
                }

                // The session is ended after every error, whichever branch handled it.
                SessionManager.endSession(mActivity, true);
            }
        };
        this.pendingRequest.execute(requestBase);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        getNavigationController().setTitle(mActivity.getResources()
                .getString(R.string.headline_confirm));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 101 is the id given to the password field's IME action; it acts like a button press only
        // while the button is enabled, and the event is consumed either way.
        if (actionId == 101) {
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }

            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveCheckboxState(boolean checked) {
        // The checkbox state is saved under CHECKBOX_CONFIRM_PURCHASE and restored by
        // onCreateView.
        SharedPrefsReader
            .putBoolean(getActivity(),
                MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, checked
                );

        // If the checkbox is checked, fingerprint confirmation is switched off.
        // This is evaluated in onResume().
        if(checked)
            SharedPrefsReader.putBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);
    }

    @Override
    public void onStartingErrorHandling() {
        // Runs the same cleanup as onCleanup before PurchaseHelper shows its error.
        onPostLogin();
        updateProgressBar(false, "");
        LoadingIndicator.hide(getActivity());
    }

    @Override
    public void onUnhandledError(HttpResponseStatus status) {
        // Statuses PurchaseHelper does not handle fall back to the generic error dialog.
        onWrongAuth(status);
    }

    @Override
    protected void onWrongAuth(HttpResponseStatus status) {
        ErrorDialogHelper.createDialog(getActivity(), status).show();
        TrackingManager.getInstance().trackErrorEvent("global",
            ErrorDialogHelper.getMessage(getActivity(), status, null).toString());
    }

    @Override
    public void onPrePurchaseRetry() {
        // Shows the same progress as the first attempt before onExecutePurchaseRetry sends the
        // request again.
        LoadingIndicator.show(getActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
        onPreRequest();
    }

    @Override
    public void onExecutePurchaseRetry(CartContext cartContext, PurchaseRequest request) {

        // The arguments are ignored; the fragment's own request is sent again.
        fireBuyRequest();
    }

    @Override
    public void onPurchaseCanceled() {
        // Cancelling ends the session, resets the tracker, empties the cart and clears the whole
        // back stack.
        SessionManager.endSession(getActivity(), false);
        PurchaseTracker.reset();
        clearGlobalCartContext();

        mActivity.getEosFragmentManager().clearBackStack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doAnonymousPurchase() {
        // Anonymous purchase is switched off in onCreateView, so this path throws if it is ever
        // reached.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Marking the phase as 2 stops onResume from starting the biometric prompt again.
        this.phase = 2;
    }

    public final void setPhaseCompleted() {
        // Has the same effect as onCancel, for callers outside a dialog.
        this.phase = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthenticationRequired() {
        // A logged-in user is needed to show this screen.
        return true;
    }
}
