/*
 * Callbacks for a finished purchase, with success and checkout flags, and for an interrupted one.
 */
package de.rendavia.mticket;

/** Told of purchases; registered through TickeosLibrary.addPurchaseEventListener. */
public interface TickeosLibraryPurchaseEventListener {

    void onPurchaseFinished(boolean success, boolean checkout);

    void onPurchaseInterrupted();
}
