/*
 * Gson serialises the storage key and its item list; the package-private key also builds the PUT
 * path in PutStorageRequest.
 */
package de.rendavia.mticket.request.storage;

import com.google.gson.annotations.SerializedName;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.List;

/** Body of a PUT of a whole storage. */
public final class StorageBody {

    final String key;
    @SerializedName("items")
    final List<StorageItem> items;

    public StorageBody(Storage storage) {
        this.key = storage.getKey();
        this.items = storage.getStorageItems();
    }
}
