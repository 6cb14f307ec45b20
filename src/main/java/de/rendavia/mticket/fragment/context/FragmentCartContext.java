/*
 * Holds one cart's state in memory: the chosen payment, the server's price reply and the request
 * body with its items, all behind the CartContext getters. It travels between screens as a
 * Parcelable. Writing turns the whole object into JSON with the shared Gson and puts that into the
 * parcel as one string. The CREATOR built by GsonProvider is the reading side of that parcel.
 */
package de.rendavia.mticket.fragment.context;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.CartPriceRequestBody;
import de.rendavia.mticket.model.price.CartPriceResponse;

/** A cart held in memory, and parcelled as its JSON into a screen's arguments. */
public class FragmentCartContext implements CartContext, Parcelable {

    public Payment payment;
    public CartPriceResponse cartPriceResponse;
    /**
     * Starts with an empty body, so hasOnlyCredits can walk the items right after construction.
     */
    public CartPriceRequestBody cartPriceRequestBody = new CartPriceRequestBody();
    public boolean global;

    public FragmentCartContext(boolean global) {
        this.global = global;
    }

    @Override
    public Payment getPayment() {
        return payment;
    }

    @Override
    public CartPriceResponse getCartPriceResponse() {
        return cartPriceResponse;
    }

    @Override
    public CartPriceRequestBody getCartPriceRequestBody() {
        return cartPriceRequestBody;
    }

    @Override
    public boolean isGlobal() {
        return global;
    }

    @Override
    public boolean hasOnlyCredits() {
        // The first bought item ends the check. Items credit, credit give true; credit, bought
        // give false.
        for (CartPriceRequestBody.Item item : cartPriceRequestBody.items) {
            if (!item.credit) {
                return false;
            }
        }
        // An empty cart does not count as credits-only, so zero items return false.
        return !cartPriceRequestBody.items.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes every field of this object into one JSON string; the flags are ignored.
        dest.writeString(GsonProvider.getGson().toJson(this));
    }

    public static final Creator<FragmentCartContext> CREATOR = GsonProvider.parcelCreator(FragmentCartContext.class);
}
