/*
 * Converts between epoch milliseconds and ISO-8601 text, and between Storage items and
 * StorageRecord rows.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Maps storages and items to table rows and back. */
public final class StorageMapper {

    private StorageMapper() {
    }

    public static String toTimestamp(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    /** Milliseconds of an ISO-8601 time; 0 for none. */
    public static long toMillis(String timestamp) {
        // A missing time maps to 0, so save lets any stored positive updatedAt win over it. Text
        // that Instant.parse cannot read makes it throw.
        return timestamp == null ? 0 : Instant.parse(timestamp).toEpochMilli();
    }

    public static List<StorageRecord> toRecords(Storage storage) {
        List<StorageRecord> records = new ArrayList<>();
        for (StorageItem item : storage.getStorageItems()) {
            records.add(new StorageRecord(storage.getKey(), item));
        }
        return records;
    }

    public static StorageItem toStorageItem(StorageRecord record) {
        StorageItem item = new StorageItem(record.itemKey, record.value);
        // Millis go back to ISO-8601 text, so an updatedAt of 0 becomes the epoch instant, not
        // null.
        item.setUpdatedAt(toTimestamp(record.updatedAt));
        return item;
    }
}
