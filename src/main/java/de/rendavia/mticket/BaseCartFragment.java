/*
 * Gives cart screens one way to find their cart, a Google Pay step before buying, and the
 * bookkeeping after a successful purchase. A purchase needing payment first parks its
 * PurchaseRequest in a bundle via putBuyData; when the payment screen returns it, onActivityResult
 * adds the payment data, sends the BuyRequest and hands the answer to handleProductBuyInfo, which
 * stores the tickets, drops the global cart and closes the purchase screens. The global cart is a
 * static shared by every screen until a purchase from it succeeds.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.googlepay.GooglePayRequestConfig;
import de.rendavia.mticket.model.purchase.ProductBuyInfo;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.Ticket;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.purchase.BuyRequest;
import de.rendavia.mticket.tracking.TickeosPurchaseTracker;

/**
 * Base of the screens that work on a cart: the screen's own cart (argument ARG_CART_CONTEXT) or
 * the app's global one, a payment step before the purchase (Google Pay, answered under request
 * code 29) and what follows a purchase.
 */
public abstract class BaseCartFragment extends TickeosBaseFragment {

    public static final String ARG_CART_CONTEXT = "cart_context";
    /** The buy data (putBuyData) a payment step's result carries on to the purchase. */
    public static final String EXTRA_EXTRAS = "extras";
    private static final String EXTRA_PURCHASE_REQUEST = "purchase_request";
    static final String GOOGLE_PAY = "logpay_wallet_google_pay";
    /**
     * Created on first use and kept across screens and activities; only clearGlobalCartContext
     * resets it, after which the next call builds a fresh one.
     */
    private static FragmentCartContext globalCartContext;

    /** The screen's own cart if its arguments hold one, else the global cart. */
    public CartContextProvider getCartContextProvider() {
        // The lambda reads the arguments each time it is called, so a cart put into them later is
        // still found.
        return () -> {
            CartContext own = getArguments() == null ? null : getArguments().getParcelable(ARG_CART_CONTEXT);
            return own != null ? own : getGlobalCartContext();
        };
    }

    public static FragmentCartContext getGlobalCartContext() {
        if (globalCartContext == null) {
            globalCartContext = new FragmentCartContext(true);
        }
        return globalCartContext;
    }

    public static void clearGlobalCartContext() {
        globalCartContext = null;
    }

    /** A Google Pay purchase needs its payment data first. */
    protected boolean isPaymentInitRequired(CartContextProvider provider, PurchaseRequest request) {
        Payment payment = provider.getCartContext().getPayment();
        // Once onActivityResult has filled paymentData this turns false, so the purchase does not
        // ask for payment a second time.
        return payment != null && GOOGLE_PAY.equalsIgnoreCase(payment.getMethod()) && request.paymentData == null;
    }

    /** Asks Google Pay for the payment of the cart's price (or the active fee's total). */
    protected void initPayment(CartContextProvider provider, PurchaseRequest request) {
        CartContext cart = provider.getCartContext();
        Payment payment = cart.getPayment();
        // The provider config is JSON parsed into the request config; with an active fee its total
        // is charged, otherwise the cart's priced amount, which needs a price answer in the cart.
        GooglePayAccessor.getInstance(mActivity).requestPayment(mActivity,
                GsonProvider.getGson().fromJson(payment.getProviderConfig(), GooglePayRequestConfig.class),
                payment.hasFee() && payment.getFee().isActive() ? payment.getFee().getTotal()
                        : cart.getCartPriceResponse().getCartPrice().getAmount());
    }

    protected void putBuyData(PurchaseRequest request, Bundle extras) {
        extras.putParcelable(EXTRA_PURCHASE_REQUEST, request);
    }

    /** After a payment step (28, or 29 for Google Pay) the purchase continues with its buy data. */
    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 28 and 29 resume a purchase; any other code goes no further than the superclass.
        if (requestCode != 28 && requestCode != 29) {
            return;
        }
        GooglePayAccessor googlePay = requestCode == 29 ? GooglePayAccessor.getInstance(mActivity) : null;
        // With code 28 a plain RESULT_OK counts as paid; with 29 the Google Pay accessor decides
        // from the result.
        boolean paid = googlePay == null ? resultCode == Activity.RESULT_OK
                : googlePay.handleActivityResult(resultCode, data);
        Bundle extras = data == null ? null : data.getBundleExtra(EXTRA_EXTRAS);
        // A cancelled payment, or a result without the extras bundle, ends here and nothing is
        // bought.
        if (!paid || extras == null) {
            return;
        }
        final PurchaseRequest request = extras.getParcelable(EXTRA_PURCHASE_REQUEST);
        if (googlePay != null && googlePay.getPaymentData() != null) {
            request.paymentData = googlePay.getPaymentData().toString();
        }
        request.prepareForRequest();
        new RequestCallback<ProductBuyInfo>(this) {
            @Override
            protected void onSuccess(ProductBuyInfo buyInfo) {
                handleProductBuyInfo(request, buyInfo);
            }
        }.execute(new BuyRequest(mActivity, request));
    }

    /**
     * Stores the bought tickets (one ticket row for the purchase, a ticket_meta row per ticket),
     * empties the bought cart, tells the purchase listeners and ends the purchase screens.
     */
    protected void handleProductBuyInfo(PurchaseRequest request, ProductBuyInfo buyInfo) {
        DatabaseProvider database = DatabaseProvider.getInstance(mActivity);
        String backendKey = BackendManager.getInstance().getBackendKey();
        SQLiteDatabase db = database.getWritableDatabase();
        // If an insert throws, endTransaction runs without setTransactionSuccessful, so the ticket
        // row is rolled back and the exception skips clearing the cart and closing the screens.
        db.beginTransaction();
        try {
            ContentValues ticket = new ContentValues();
            // The purchase id is stored as both ticket id and purchase id, and the bought tickets
            // go into the same row as JSON.
            ticket.put(Ticket.Column.TICKET_ID.columnName, buyInfo.purchaseId);
            ticket.put(Ticket.Column.PURCHASE_ID.columnName, buyInfo.purchaseId);
            ticket.put(Ticket.Column.BACKEND_KEY.columnName, backendKey);
            ticket.put(Ticket.Column.META.columnName, GsonProvider.getGson().toJson(buyInfo.tickets));
            db.insertOrThrow("ticket", null, ticket);
            TicketMeta metas = new TicketMeta(database);
            // One timestamp for all metas; a purchase of two tickets gives one ticket row and two
            // meta rows, all with this time.
            long now = System.currentTimeMillis();
            for (ProductBuyInfo.BoughtTicket bought : buyInfo.tickets) {
                metas.insert(new BaseTicketMeta(bought.ticketId, buyInfo.purchaseId, backendKey, bought.title,
                        bought.description, buyInfo.customerCode, bought.validityBegin, bought.validityEnd, now,
                        null, null));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Only the global cart is dropped; a cart passed in the screen's arguments is left as it
        // is.
        if (getCartContextProvider().getCartContext().isGlobal()) {
            clearGlobalCartContext();
        }
        TickeosPurchaseTracker.track(true, false);
        EosFragmentManager screens = getEosFragmentManager();
        // With no entries this screen is the root and popFragment closes the activity; otherwise
        // every screen above the root is popped.
        if (screens.getBackStackEntryCount() == 0) {
            screens.popFragment();
        } else {
            screens.clearBackStack();
        }
    }
}
