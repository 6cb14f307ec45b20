/*
 * Both fields are final and set by the constructor; @SerializedName names the list items in JSON,
 * so renaming storageItems leaves the JSON unchanged.
 */
package de.rendavia.mticket.model.storage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A named customer storage with its items. */
public class Storage {

    private final String key;
    @SerializedName("items")
    private final List<StorageItem> storageItems;

    public Storage(String key, List<StorageItem> storageItems) {
        this.key = key;
        this.storageItems = storageItems;
    }

    public String getKey() {
        return key;
    }

    public List<StorageItem> getStorageItems() {
        return storageItems;
    }
}
