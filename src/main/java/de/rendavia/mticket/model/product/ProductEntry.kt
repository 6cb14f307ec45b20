/*
 * Pairs a product identifier with its name and parcels itself as its whole Gson JSON, written as
 * one string, so the CREATOR from GsonProvider.parcelCreator has to read back that single string.
 */
package de.rendavia.mticket.model.product

import android.os.Parcel
import android.os.Parcelable
import de.rendavia.mticket.common.GsonProvider

/** One row of the product table, with its form fields; parcelled as its JSON. */
data class ProductEntry(override val productIdentifier: ProductIdentifier2, val name: String?) : ProductDetails(), Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(GsonProvider.getGson().toJson(this))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductEntry> = GsonProvider.parcelCreator(ProductEntry::class.java)
    }
}
