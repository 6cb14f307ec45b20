/*
 * Robolectric tests drive the purchase confirmation screen, placed above the summary screen,
 * against a local ticket shop server that each test starts fresh. show builds the global cart and
 * a matching PurchaseRequest, and buy types a password and clicks the first button in the button
 * container. idle then runs the main looper until a listener result, a new dialog or a server
 * record appears. setUp logs in a user and registers a purchase listener that records its success
 * flags in finished. tearDown stops the server and resets the static Google Pay state, so one
 * test's outcome cannot reach the next.
 */
package de.rendavia.mticket.fragment.login.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonParser;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPrice;
import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.price.CartPriceResponse;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import ticketshop.TicketShopServer;

/**
 * The PlayServices shadow is active in every test, so each Google Play services availability check
 * in the screen sees a usable device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseConfirmationLoginFragmentTest.PlayServices.class)
public class PurchaseConfirmationLoginFragmentTest {

    /** The device has usable Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is the Play services success result, so Google Pay paths are never turned away for
            // missing services.
            return 0;
        }
    }

    /**
     * The payment method string that selects the Google Pay path; show also copies it into
     * request.paymentMethod.
     */
    private static final String GOOGLE_PAY = "logpay_wallet_google_pay";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gets one entry per onPurchaseFinished call, holding its success flag; comparing with
     * List.of(true) proves exactly one successful report.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private TicketShopServer server;
    private ActivityController<TickeosActivity> controller;
    private TickeosActivity activity;
    /**
     * Kept so a test can change the request after show and before buy, as
     * removedProductsRefreshTheSummaryAndThePopupPops does with removedProductCount.
     */
    private PurchaseRequest request;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so its purchases map starts empty and shows only the buys
        // made by that test.
        server = TicketShopServer.start();
        // The credentials are stored before the session starts; the buying tests use the password
        // secret1 to match them.
        SessionManager.getInstance(app).setLoginCredentials(new Credentials("anna", "secret1"));
        SessionManager.startSession(app, false);
        // Only the success flag is recorded; interruptions are ignored, so an interrupted buy
        // leaves finished empty and idle times out.
        TickeosLibrary.addPurchaseEventListener(new TickeosLibraryPurchaseEventListener() {
            public void onPurchaseFinished(boolean success, boolean checkout) { finished.add(success); }

            public void onPurchaseInterrupted() { }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        // GooglePayAccessor and the ready-to-pay flag are static, so both are reset here rather
        // than left for the next test.
        GooglePayAccessor.reset();
        PaymentsClient.setReadyToPay(false);
    }

    private static Payment payment(String provider, String method, String config) {
        Payment payment = new Payment();
        payment.provider = provider;
        payment.method = method;
        // A null config leaves providerConfig null; any other text must parse to a JSON object, or
        // getAsJsonObject throws.
        payment.providerConfig = config == null ? null : JsonParser.parseString(config).getAsJsonObject();
        return payment;
    }

    private static Payment invoice() {
        // A plain invoice payment with no provider config, the default for most tests.
        return payment("logpay", "invoice", null);
    }

    /** The confirmation screen over the summary, for a global cart of these products. */
    private void show(Payment payment, String amount, String... products) {
        // Clearing first lets one test call show several times without items from the earlier cart
        // piling up.
        BaseCartFragment.clearGlobalCartContext();
        FragmentCartContext cart = BaseCartFragment.getGlobalCartContext();
        cart.payment = payment;
        cart.cartPriceResponse = new CartPriceResponse();
        cart.cartPriceResponse.cartPrice = new CartPrice();
        cart.cartPriceResponse.cartPrice.amount = new BigDecimal(amount);
        cart.cartPriceResponse.cartPrice.currency = "EUR";
        request = new PurchaseRequest();
        request.paymentMethod = payment.method;
        for (String product : products) {
            // The last Item flag is true only for the product named credit, which together with
            // amount 0 gives the Validate label.
            CartPriceRequestBody.Item item = new CartPriceRequestBody.Item(product, 1, product.equals("credit"));
            cart.cartPriceRequestBody.items.add(item);
            // The same item object goes into both the cart body and the request.
            request.items.add(item);
        }
        // Each call builds a new activity, so after a second show, button() and buy() look up
        // views in the newest one.
        controller = Robolectric.buildActivity(TickeosActivity.class).setup();
        activity = controller.get();
        // The summary is added first so the confirmation sits above it; finishing tests expect the
        // back stack to be empty afterwards.
        activity.getEosFragmentManager().addFragment(new SummaryFragment(), "SummaryFragment");
        activity.getEosFragmentManager().addFragment(new PurchaseConfirmationLoginFragment(cart, request),
                "PurchaseConfirmationLoginFragment");
        // One looper pass with an always-true condition commits the fragment transactions before
        // any view is looked up.
        idle(() -> true);
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.btn_login)).getText().toString();
    }

    private void buy(String password) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((ViewGroup) activity.findViewById(R.id.button_container)).getChildAt(0).performClick();
    }

    /** Runs the main looper until the condition holds (requests answer on it). */
    private static void idle(BooleanSupplier done) {
        // Up to 200 rounds with a 25 ms pause each gives about 5 seconds before timed out; the
        // looper is idled before every check so answers posted to it are handled.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The pause gives the server thread time to answer before the next looper pass.
            LockSupport.parkNanos(25_000_000L);
        }
        throw new AssertionError("timed out");
    }

    private static AlertDialog dialogAfter(AlertDialog previous) {
        // Waits until the latest dialog is a different object; null waits for the first dialog,
        // and passing the old dialog waits for its replacement, as after a retry.
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void buttonFollowsThePayment() {
        Payment confirm = invoice();
        confirm.confirmOnly = true;
        // confirmOnly gives Confirm regardless of the amount.
        show(confirm, "12.50", "day");
        assertEquals("Confirm", button());
        show(invoice(), "12.50", "day");
        assertEquals("Buy for €12.50", button());
        Payment withFee = invoice();
        withFee.fee = new Payment.Fee();
        withFee.fee.active = true;
        // An active fee total of 13.40 replaces the cart amount of 12.50 in the label.
        withFee.fee.total = new BigDecimal("13.40");
        show(withFee, "12.50", "day");
        assertEquals("Buy for €13.40", button());
        // An amount of 0.00 gives Get for free, while the credit item with amount 0 gives
        // Validate.
        show(invoice(), "0.00", "single");
        assertEquals("Get for free", button());
        show(invoice(), "0", "credit");
        assertEquals("Validate", button());
        show(payment("paypal", "paypal", "{\"clientId\":\"c-1\"}"), "12.50", "day");
        // For PayPal the test checks only that the view with id 4321 exists, not a label.
        assertNotNull(activity.findViewById(4321));
        // Google Pay with an empty config still shows the plain Login label.
        show(payment("logpay", GOOGLE_PAY, "{}"), "12.50", "day");
        assertEquals("Login", button());
    }

    @Test
    public void rightPasswordBuysAndStoresTheTickets() {
        show(invoice(), "12.50", "day");
        buy("secret1");
        idle(() -> !finished.isEmpty());
        // The purchase id is the first key the server recorded; the ticket stored locally under
        // that id proves the result was saved.
        String purchaseId = server.purchases.keySet().iterator().next();
        assertNotNull(new TicketMeta(DatabaseProvider.getInstance(app)).findByPurchaseId(purchaseId));
        assertEquals(List.of(true), finished);
        assertEquals(0, activity.getEosFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void afterTheLoginInFrontTheNameIsTheLoggedInUsersAndTheBuyGoesThrough() {
        // With the session ended, the first buy with ben and secret2 is a login; the confirmation
        // screen then comes back with ben's name, and the second buy completes.
        SessionManager.endSession(app, true);
        show(invoice(), "12.50", "day");
        ((EditText) activity.findViewById(R.id.et_username)).setText("ben");
        buy("secret2");
        idle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.tickeos_content) instanceof PurchaseConfirmationLoginFragment);
        assertEquals("ben", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
        buy("secret2");
        idle(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
    }

    @Test
    public void wrongPasswordShowsTheConfirmationErrorAndEndsTheSession() {
        show(invoice(), "12.50", "day");
        buy("wrong");
        // A wrong password gives the Confirmation failed dialog, ends the session and leaves the
        // server without a purchase.
        assertEquals("Confirmation failed", title(dialogAfter(null)));
        assertFalse(SessionManager.isLoggedIn(app));
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void refusedPurchaseOffersRetryAndCancel() {
        // This server refuses the event product at 25.00: retry shows a new Purchase failed
        // dialog, and cancel clears the cart payment and pops both screens.
        show(invoice(), "25.00", "event");
        buy("secret1");
        AlertDialog refused = dialogAfter(null);
        assertEquals("Purchase failed", title(refused));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = dialogAfter(refused);
        assertEquals("Purchase failed", title(again));
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(() -> true);
        assertNull(BaseCartFragment.getGlobalCartContext().getPayment());
        assertEquals(0, activity.getEosFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void removedProductsRefreshTheSummaryAndThePopupPops() {
        show(invoice(), "99.00", "day");
        // Setting removedProductCount to 1 on the kept request makes the buy end in the Products
        // removed dialog, with no purchase at the server.
        request.removedProductCount = 1;
        buy("secret1");
        AlertDialog removed = dialogAfter(null);
        assertEquals("Products removed", title(removed));
        // compareTo is used so 12.5 and 12.50 count as equal whatever their scale; the summary
        // price changes from 99.00 while the dialog is still open.
        idle(() -> BaseCartFragment.getGlobalCartContext().getCartPriceResponse().getCartPrice().getAmount()
                .compareTo(new BigDecimal("12.50")) == 0);
        removed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> true);
        assertEquals(0, activity.getEosFragmentManager().getBackStackEntryCount());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void runningBuyIsSentAgainAfterRecreation() {
        show(invoice(), "12.50", "day");
        buy("secret1");
        // Recreating the activity while the buy is still running.
        controller.recreate();
        idle(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        // the first send reached the server too, but only the one sent again reports
        assertEquals(2, server.purchases.size());
    }

    @Test
    public void runningBuyIsSentAgainWhenTheScreenComesBack() {
        show(invoice(), "12.50", "day");
        buy("secret1");
        // A full background and foreground cycle with saved state on the same activity instance;
        // the buy still reports once.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        idle(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
    }

    @Test
    public void fingerprintConfirmsThePurchaseOnlyWhenAllowed() {
        show(invoice(), "12.50", "day");
        // The first show has no fingerprint permission or hardware, so no prompt appears; the
        // second show has both and opens one.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setHasEnrolledFingerprints(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        show(invoice(), "12.50", "day");
        idle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A successful authentication completes the purchase without calling buy.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
    }

    @Test
    public void googlePayPurchaseContinuesAfterThePaymentStep() {
        // Ready to pay is set before show, so the first button reads Buy with G Pay.
        PaymentsClient.setReadyToPay(true);
        GooglePayAccessor googlePay = GooglePayAccessor.getInstance(app);
        show(payment("logpay", GOOGLE_PAY, "{\"cardNetworks\":[\"visa\"],\"gateway\":\"logpay\","
                + "\"gatewayMerchantId\":\"gm-7\",\"currencyCode\":\"EUR\",\"merchantName\":\"VGN\"}"), "12.50", "day");
        assertEquals("Buy with G Pay", ((Button) ((ViewGroup) activity.findViewById(R.id.button_container))
                .getChildAt(0)).getText().toString());
        buy("secret1");
        idle(() -> !finished.isEmpty());
        // The server's record keeps the sent request, whose paymentData carries tokenizationData;
        // the accessor's payment data is cleared afterwards.
        String paid = server.purchases.values().iterator().next().getAsJsonObject("request").get("paymentData").getAsString();
        assertTrue(paid.contains("tokenizationData"));
        assertNull(googlePay.getPaymentData());
    }
}
