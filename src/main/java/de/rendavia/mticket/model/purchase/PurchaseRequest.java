/*
 * Collects what one buy request sends and parcels it as its Gson JSON, so the non-transient fields
 * survive a parcel round trip. confirmedCredentials, being transient, comes back null from one and
 * has to be set again.
 */
package de.rendavia.mticket.model.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.model.price.CartPriceRequestBody;

import java.util.ArrayList;
import java.util.List;

/** What the buy request sends: the cart's items and the payment. Parcelled as its JSON. */
public class PurchaseRequest implements Parcelable {

    /**
     * Starts empty, so callers can add items without a null check.
     */
    public List<CartPriceRequestBody.Item> items = new ArrayList<>();
    public String paymentMethod;
    /** The payment provider's data from a payment step (Google Pay's payment data), as JSON. */
    public String paymentData;
    /** Products the server no longer sells, taken out of the cart before this request. */
    public int removedProductCount;
    public long requestTime;
    /** The credentials of the first send, for a retry; neither sent nor parcelled. */
    public transient Credentials confirmedCredentials;

    public int getRemovedProductCount() {
        return removedProductCount;
    }

    /** Stamps the time of this send. */
    public void prepareForRequest() {
        // Milliseconds since the epoch; each call overwrites the last stamp, so a retried send
        // carries its own time.
        requestTime = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonProvider.getGson().toJson(this));
    }

    public static final Creator<PurchaseRequest> CREATOR = GsonProvider.parcelCreator(PurchaseRequest.class);
}
