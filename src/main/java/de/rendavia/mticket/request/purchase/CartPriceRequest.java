/*
 * POSTs the cart body as JSON to cart/price, with the session's credentials if any, and parses the
 * reply into a CartPriceResponse.
 */
package de.rendavia.mticket.request.purchase;

import android.content.Context;

import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.price.CartPriceResponse;
import de.rendavia.mticket.request.RequestBase;

/** Asks the server for the price of the cart's items. */
public final class CartPriceRequest extends RequestBase<CartPriceResponse> {

    public CartPriceRequest(Context context, CartPriceRequestBody body) {
        super(context, "POST", "cart/price", body, CartPriceResponse.class);
    }
}
