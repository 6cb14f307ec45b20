/*
 * Sends DELETE to customer/storage/storageKey/itemKey. With no response type, call returns null,
 * so success shows only as the absence of a RequestError.
 */
package de.rendavia.mticket.request.storage;

import android.content.Context;

import de.rendavia.mticket.request.RequestBase;

/** Deletes one item of a customer storage on the server. */
public final class DeleteStorageItemRequest extends RequestBase<Void> {

    public DeleteStorageItemRequest(Context context, String storageKey, String itemKey) {
        super(context, "DELETE", "customer/storage/" + storageKey + "/" + itemKey, null, null);
    }
}
