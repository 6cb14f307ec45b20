package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.tracking.TickeosPurchaseTracker;

/**
 * Entry point of the ticket-shop library.
 */
public final class TickeosLibrary {

    private TickeosLibrary() {
    }

    /**
     * Makes the listed backend with this key the active one and keeps the choice.
     */
    public static void setBackend(Context context, String key) {
        BackendManager.setActiveBackend(context, key);
    }

    public static Backend getActiveBackend() {
        return BackendManager.getActiveBackend();
    }

    /** The listener hears of every purchase that TickeosPurchaseTracker tracks. */
    public static void addPurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        TickeosPurchaseTracker.addListener(listener);
    }
}
