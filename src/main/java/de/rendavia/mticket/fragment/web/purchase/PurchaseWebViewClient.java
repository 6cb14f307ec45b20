/*
 * Turns the generic done and cancel interactions into purchase events. The client registers itself
 * as the base listener and forwards each event to a PurchaseListener. The addresses are read from
 * the active backend when the client is constructed, so a later change of backend does not affect
 * a client that already exists.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.app.Activity;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionClient;

import java.net.URI;

/**
 * Watches the web shop: its done address (from the backend settings) finishes the purchase, its
 * cancel address cancels it.
 */
public class PurchaseWebViewClient extends BrowserInteractionClient
        implements BrowserInteractionClient.BrowserInteractionListener {

    public interface PurchaseListener {
        void onPurchaseFinished();

        void onPurchaseCancelled();
    }

    private PurchaseListener purchaseListener;

    public PurchaseWebViewClient(Activity activity, PurchaseListener listener) {
        this(activity, BackendManager.getActiveBackend(), listener);
    }

    private PurchaseWebViewClient(Activity activity, Backend backend, PurchaseListener listener) {
        // Passes null here because this cannot be handed over before super returns; the next line
        // registers it.
        super(activity, backend.getWebShopDoneUrl(), backend.getWebShopCancelUrl(), null);
        super.setListener(this);
        this.purchaseListener = listener;
    }

    /**
     * Replaces only the purchase listener; the base listener stays this object.
     */
    public void setListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    /** Drops the activity and the listener; nothing is reported afterwards. */
    public void release() {
        activity = null;
        purchaseListener = null;
    }

    @Override
    public void onBrowserInteractionDone(URI doneUri) {
        // The listener is null after release or when none was given, and then nothing is reported.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished();
        }
    }

    @Override
    public void onBrowserInteractionCancelled() {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseCancelled();
        }
    }
}
