/*
 * Gives the cart a screen works on; PurchaseHelper reads it when retry is pressed.
 */
package de.rendavia.mticket.fragment.context;

/** Gives the cart a screen works on. */
public interface CartContextProvider {

    CartContext getCartContext();
}
