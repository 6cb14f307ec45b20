/*
 * Holds a stored season ticket's form values: fromJson builds one from its JSON string with Gson,
 * and writeToParcel writes the same Gson JSON as a single string for the CREATOR to read back.
 * validFrom and zones have no getters, so code outside this package reaches them only through that
 * JSON. A null json makes fromJson return null, as Gson does for null input.
 */
package de.rendavia.mticket.model.seasonticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.ProductIdentifier2;

/**
 * A stored season ticket: the values of its product form (the product and the fields of the
 * catalogue's season products), read and written by Gson; parcelled as that JSON.
 */
public final class SeasonTicketConfig implements Parcelable {
    ProductIdentifier2 product;
    String name;
    String validFrom;
    String zones;

    public static SeasonTicketConfig fromJson(String json) {
        return GsonProvider.getGson().fromJson(json, SeasonTicketConfig.class);
    }

    public ProductIdentifier2 getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonProvider.getGson().toJson(this));
    }

    public static final Creator<SeasonTicketConfig> CREATOR = GsonProvider.parcelCreator(SeasonTicketConfig.class);
}
