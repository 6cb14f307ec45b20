/*
 * A static registry of purchase listeners. addListener and removeListener maintain it, and track
 * passes each finished purchase's success and checkout flags to every listener in turn.
 */
package de.rendavia.mticket.tracking;

import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;

import java.util.concurrent.CopyOnWriteArraySet;

/** Holds the purchase listeners TickeosLibrary registers and tells them of finished purchases. */
public final class TickeosPurchaseTracker {

    /**
     * The copy-on-write set lets listeners be added or removed from any thread, even inside
     * onPurchaseFinished, while track iterates a snapshot. A listener added twice is kept once.
     */
    private static final CopyOnWriteArraySet<TickeosLibraryPurchaseEventListener> listeners = new CopyOnWriteArraySet<>();

    private TickeosPurchaseTracker() {
    }

    public static void addListener(TickeosLibraryPurchaseEventListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TickeosLibraryPurchaseEventListener listener) {
        listeners.remove(listener);
    }

    public static void track(boolean success, boolean checkout) {
        for (TickeosLibraryPurchaseEventListener listener : listeners) {
            listener.onPurchaseFinished(success, checkout);
        }
    }
}
