/*
 * Callbacks that PurchaseHelper makes: onStartingErrorHandling always first, then either
 * onUnhandledError, or onPrePurchaseRetry followed by onExecutePurchaseRetry on retry, or
 * onPurchaseCanceled.
 */
package de.rendavia.mticket.fragment;

import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.request.HttpResponseStatus;

/** What a purchase screen does when PurchaseHelper handles a failed purchase. */
public interface PurchaseErrorListener {

    void onStartingErrorHandling();

    void onUnhandledError(HttpResponseStatus status);

    void onPrePurchaseRetry();

    void onExecutePurchaseRetry(CartContext cartContext, PurchaseRequest request);

    void onPurchaseCanceled();
}
