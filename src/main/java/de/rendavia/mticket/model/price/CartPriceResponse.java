/*
 * Wraps the cart price, which is null until the reply sets it.
 */
package de.rendavia.mticket.model.price;

/** The server's price of a cart. */
public class CartPriceResponse {

    public CartPrice cartPrice;

    public CartPrice getCartPrice() {
        return cartPrice;
    }
}
