/*
 * Immutable value for one storage row; StorageDao and StorageMapper read its package-private
 * fields directly.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.model.storage.StorageItem;

/** One row of the storage table: storage name, item key, value and updatedAt in milliseconds. */
public final class StorageRecord {

    final String storageKey;
    final String itemKey;
    final String value;
    final long updatedAt;

    public StorageRecord(String storageKey, String itemKey, String value, long updatedAt) {
        this.storageKey = storageKey;
        this.itemKey = itemKey;
        this.value = value;
        this.updatedAt = updatedAt;
    }

    public StorageRecord(String storageKey, StorageItem item) {
        // The item's ISO-8601 updatedAt is parsed to millis; an item without one gets 0.
        this(storageKey, item.getKey(), item.getValue(), StorageMapper.toMillis(item.getUpdatedAt()));
    }

    /**
     * Rebuilds the model item, turning updatedAt back into ISO-8601 text.
     */
    public StorageItem getStorageItem() {
        return StorageMapper.toStorageItem(this);
    }
}
