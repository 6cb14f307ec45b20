/*
 * A cart as purchase screens see it: the payment, the server's price answer, the body used to ask
 * for that price, whether it is the global cart and whether it holds only credits.
 */
package de.rendavia.mticket.fragment.context;

import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.price.CartPriceResponse;

/** A cart: its items, the server's price for them and the payment chosen. */
public interface CartContext {

    Payment getPayment();

    CartPriceResponse getCartPriceResponse();

    CartPriceRequestBody getCartPriceRequestBody();

    /** True for the app's one global cart, false for a cart a screen holds for itself. */
    boolean isGlobal();

    boolean hasOnlyCredits();
}
