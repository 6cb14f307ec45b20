/*
 * Shows the cart's summary before purchase and can ask the server to price the cart again.
 * refreshCart sends the cart's price request body, and on success stores the answer as the cart's
 * price response.
 */
package de.rendavia.mticket.buyticket.summary;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.FragmentCartContext;
import de.rendavia.mticket.model.price.CartPriceResponse;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.purchase.CartPriceRequest;

/** The cart's summary before the purchase. */
public class SummaryFragment extends BaseCartFragment {

    /** Asks the server for the cart's price again and keeps the answer in the cart. */
    public void refreshCart() {
        // The cart is read once before the request, so the answer goes to that cart even if the
        // provider returns another one later.
        final CartContext cart = getCartContextProvider().getCartContext();
        new RequestCallback<CartPriceResponse>(this) {
            @Override
            protected void onSuccess(CartPriceResponse response) {
                ((FragmentCartContext) cart).cartPriceResponse = response;
            }
        }.execute(new CartPriceRequest(mActivity, cart.getCartPriceRequestBody()));
    }
}
