/*
 * Wraps the Google Pay PaymentsClient in one process-wide instance. Construction picks the
 * production or test wallet from the backend, starts an asynchronous isReadyToPay check that fills
 * readyToPay, and subscribes to library purchase events. requestPayment builds a Payments API v2
 * request from a GooglePayRequestConfig and a price and launches it with AutoResolveHelper. The
 * host activity must pass the returned result to handleActivityResult, which caches the payment
 * data until a purchase finishes. reset unsubscribes and drops the instance so the next
 * getInstance starts over.
 */
package de.rendavia.mticket.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.model.payment.googlepay.GooglePayRequestConfig;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePayAccessor implements TickeosLibraryPurchaseEventListener {

    /**
     * Built on the first getInstance call and cleared by reset.
     */
    private static GooglePayAccessor instance;

    /**
     * AutoResolveHelper returns the wallet result to the activity's onActivityResult under this
     * code. handleActivityResult does not check it, so the caller must match it before calling.
     */
    private static final int REQUEST_CODE_GOOGLE_PAY_INTENT = 29;

    /**
     * Holds the application context, not the caller's, so no activity is kept alive through this
     * singleton.
     */
    private WeakReference<Context> contextRef;

    private PaymentsClient paymentsClient;

    // cached payment data from google pay after completion
    private JsonElement paymentData;

    /**
     * Stays false while the readiness check is pending and after a failed check.
     */
    private boolean readyToPay;

    /**
     * Every status other than SUCCESS, for example SERVICE_MISSING, is reported as
     * SERVICE_DISABLED.
     */
    public static int getPlayServicesStatus(Context context) {
        int status;
        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            status = ConnectionResult.SUCCESS;
        } else {
            status = ConnectionResult.SERVICE_DISABLED;
        }
        return status;
    }

    private GooglePayAccessor(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());

        // create a client
        int environment = BackendManager.getInstance().isProductionEnvironment() ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
        paymentsClient = Wallet.getPaymentsClient(contextRef.get(),
                new Wallet.WalletOptions.Builder().setEnvironment(environment).build());

        // check immediately if Google Pay is available for the current user/devices
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(allowedPaymentMethodsRequest().toString());
        // Asynchronous, so isReadyToPay may return false for a short time after construction.
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    // getResult throws ApiException when the task failed; readyToPay then keeps
                    // its previous value.
                    readyToPay = task.getResult(ApiException.class);
                } catch (ApiException e) {
                    LogCat.w("GooglePayAccessor", "isReadyToPay exeception=" + e.getMessage());
                }
            }
        });

        // listen for purchase events in order to reset the cached payment data
        TickeosLibrary.addPurchaseEventListener(this);
    }

    public static GooglePayAccessor getInstance(Context context) {
        // The context matters only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new GooglePayAccessor(context);
        }
        return instance;
    }

    /**
     * Drops the singleton and its purchase listener, so the next getInstance builds a new client
     * and runs the readiness check again.
     */
    public static void reset() {
        if (instance != null) {
            // Unregistering first stops the old instance from receiving purchase events after it
            // is dropped.
            TickeosLibrary.removePurchaseEventListener(instance);
        }
        instance = null;
    }

    public final boolean isReadyToPay() {
        return readyToPay;
    }

    public final void requestPayment(Activity activity, GooglePayRequestConfig requestConfig, BigDecimal totalPrice) {
        PaymentDataRequest paymentDataRequest = PaymentDataRequest.fromJson(paymentDataRequestJson(requestConfig, totalPrice).toString());
        if (paymentDataRequest != null) {
            // Shows the Google Pay sheet; the outcome arrives later in the activity's
            // onActivityResult.
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(paymentDataRequest), activity, REQUEST_CODE_GOOGLE_PAY_INTENT);
        }
    }

    private static JSONObject baseRequestJson() throws JSONException {
        // Every request built here uses Payments API version 2.0.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Cards are limited to CRYPTOGRAM_3DS authentication and always require a billing address.
     */
    private static JSONObject cardPaymentMethod(JSONArray allowedCardNetworks) throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", new JSONArray()
                .put("CRYPTOGRAM_3DS"));
        parameters.put("allowedCardNetworks", allowedCardNetworks);
        parameters.put("billingAddressRequired", true);

        cardPaymentMethod.put("parameters", parameters);
        return cardPaymentMethod;
    }

    private static JSONObject gatewayPaymentMethod(GooglePayRequestConfig requestConfig) throws JSONException {
        JSONArray cardNetworks = new JSONArray();
        // A null network list gives an empty array; names are upper-cased, so "visa" becomes
        // "VISA".
        if (requestConfig.getCardNetworks() != null) {
            for (String network : requestConfig.getCardNetworks()) {
                cardNetworks.put(network.toUpperCase());
            }
        }

        JSONObject allowedPaymentMethod = cardPaymentMethod(cardNetworks);

        JSONObject tokenizationSpecification = new JSONObject();
        // PAYMENT_GATEWAY tokenization sends the card token to the configured gateway under the
        // merchant id given for it.
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.put("parameters", new JSONObject()
                .put("gateway", requestConfig.getGateway())
                .put("gatewayMerchantId", requestConfig.getGatewayMerchantId()));
        allowedPaymentMethod.put("tokenizationSpecification", tokenizationSpecification);

        return allowedPaymentMethod;
    }

    /**
     * The readiness check uses a fixed Mastercard, Visa and Amex list and no tokenization, unlike
     * the real payment request. A JSONException yields an empty object.
     */
    private static JSONObject allowedPaymentMethodsRequest() {
        try {
            JSONObject request = baseRequestJson();

            JSONArray allowedPaymentMethods = new JSONArray();

            JSONArray allowedCardNetworks = new JSONArray()
                    .put("MASTERCARD")
                    .put("VISA")
                    .put("AMEX");
            allowedPaymentMethods.put(cardPaymentMethod(allowedCardNetworks));

            request.put("allowedPaymentMethods", allowedPaymentMethods);

            return request;
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    private static JSONObject paymentDataRequestJson(GooglePayRequestConfig requestConfig, BigDecimal paymentPrice) {
        try {
            JSONObject request = baseRequestJson();

            JSONArray allowedPaymentMethods = new JSONArray()
                    .put(gatewayPaymentMethod(requestConfig));
            request.put("allowedPaymentMethods", allowedPaymentMethods);

            JSONObject transactionInfo = new JSONObject();
            // The price text comes from PriceFormatter. FINAL status with
            // COMPLETE_IMMEDIATE_PURCHASE fixes the amount and country DE, and an email address is
            // also requested.
            transactionInfo.put("totalPrice", PriceFormatter.format(paymentPrice));
            transactionInfo.put("totalPriceStatus", "FINAL");
            transactionInfo.put("currencyCode", requestConfig.getCurrencyCode());
            transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
            transactionInfo.put("countryCode", "DE");
            request.put("transactionInfo", transactionInfo);

            request.put("merchantInfo", new JSONObject()
                    .put("merchantId", requestConfig.getMerchantId())
                    .put("merchantName", requestConfig.getMerchantName()));

            request.put("emailRequired", true);

            return request;
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    public final boolean handleActivityResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Returns true even when no PaymentData is in the Intent; any earlier cached data
                // is then kept.
                PaymentData paymentData = PaymentData.getFromIntent(data);
                if (paymentData != null) {
                    String json = paymentData.toJson();
                    // Kept as a Gson tree so callers can read fields without defining a model
                    // class.
                    this.paymentData = new JsonParser().parse(json);
                }
                return true;
            case AutoResolveHelper.RESULT_ERROR:
                Status status = AutoResolveHelper.getStatusFromIntent(data);
                if (status != null) {
                    LogCat.v("GooglePayAccessor", "handleAppResult status=" + status.getStatusMessage() + "(" + status.getStatusCode() + ")");
                }
                // Errors and any other result code, such as RESULT_CANCELED, return false and
                // leave the cache untouched.
                return false;
            default:
                return false;
        }
    }

    /**
     * Null until a successful result arrives, and null again after any finished purchase.
     */
    public final JsonElement getPaymentData() {
        return paymentData;
    }

    @Override
    public final void onPurchaseFinished(boolean success, boolean checkout) {
        // Cleared whether or not the purchase succeeded, so stale wallet data is never reused for
        // a later purchase.
        this.paymentData = null;
    }

    @Override
    public final void onPurchaseInterrupted() {
        // NO OP
    }
}
