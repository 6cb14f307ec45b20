/*
 * Reacts to a failed purchase according to its HTTP status. The listener first hears that handling
 * starts. A status the dialog does not cover goes straight to onUnhandledError, and otherwise a
 * dialog lets the user retry the same request or cancel. The last dialog is kept so callers can
 * ask whether it is still showing.
 */
package de.rendavia.mticket.fragment;

import android.app.Activity;
import android.app.AlertDialog;

import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobile.android.R;

/**
 * Handles a failed purchase: a purchase the server refused for now (409), a server failure (5xx)
 * or no answer at all gets a dialog offering retry and cancel; any other status goes back to the
 * listener's onUnhandledError.
 */
public class PurchaseHelper {

    private final Activity activity;
    private final CartContextProvider cartContextProvider;
    private final PurchaseErrorListener listener;
    private AlertDialog dialog;

    public PurchaseHelper(Activity activity, CartContextProvider cartContextProvider,
            PurchaseErrorListener listener) {
        this.activity = activity;
        this.cartContextProvider = cartContextProvider;
        this.listener = listener;
    }

    public void handleError(HttpResponseStatus status, PurchaseRequest request) {
        listener.onStartingErrorHandling();
        int code = status.getStatusCode();
        // Codes from 100 to 499 except 409 are left to the listener: 404 goes there, while 409,
        // 503 and any code below 100, such as 0, get the dialog.
        if (code >= 100 && code != 409 && code < 500) {
            listener.onUnhandledError(status);
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.purchase_error_title)
                .setMessage(code == 409 ? R.string.purchase_error_refused : R.string.purchase_error_failed)
                .setPositiveButton(R.string.purchase_error_retry, (d, which) -> {
                    listener.onPrePurchaseRetry();
                    // The cart is fetched when retry is pressed, so the retry uses the cart
                    // current at that moment.
                    listener.onExecutePurchaseRetry(cartContextProvider.getCartContext(), request);
                })
                .setNegativeButton(R.string.dialog_cancel, (d, which) -> listener.onPurchaseCanceled())
                .setCancelable(false)
                .show();
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }
}
