/*
 * POSTs the purchase request as JSON to customer/purchase and parses the reply as ProductBuyInfo.
 */
package de.rendavia.mticket.request.purchase;

import android.content.Context;

import de.rendavia.mticket.model.purchase.ProductBuyInfo;
import de.rendavia.mticket.model.purchase.PurchaseRequest;
import de.rendavia.mticket.request.RequestBase;

/** Buys the request's items with the session's credentials; the server answers what was bought. */
public final class BuyRequest extends RequestBase<ProductBuyInfo> {

    public BuyRequest(Context context, PurchaseRequest request) {
        super(context, "POST", "customer/purchase", request, ProductBuyInfo.class);
        // A failed purchase ends the session; its retry goes with the credentials it was confirmed with.
        if (credentials == null) {
            credentials = request.confirmedCredentials;
        } else {
            request.confirmedCredentials = credentials;
        }
    }
}
