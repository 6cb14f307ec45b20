/*
 * Both constructors send a JSON body with PUT and expect no reply body. The whole storage goes to
 * a path built from the body's key; one item goes to a path built from the given storage and item
 * keys.
 */
package de.rendavia.mticket.request.storage;

import android.content.Context;

import de.rendavia.mticket.request.RequestBase;

/** Puts a whole storage, or one item of a storage the server already holds (else 404). */
public final class PutStorageRequest extends RequestBase<Void> {

    public PutStorageRequest(Context context, StorageBody body) {
        super(context, "PUT", "customer/storage/" + body.key, body, null);
    }

    public PutStorageRequest(Context context, StorageItemBody body, String storageKey, String itemKey) {
        super(context, "PUT", "customer/storage/" + storageKey + "/" + itemKey, body, null);
    }
}
