/*
 * Reads and writes rows of the storage table through the given DatabaseProvider, one row per item.
 * Each row is keyed by an id built from the storage name and the item key. Reads go through a
 * shared query helper that turns rows into StorageRecord objects and then into model items. save
 * writes a record only when no stored row has a newer updatedAt, and saveAll wraps many saves in
 * one transaction.
 */
package de.rendavia.mticket.peer.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The storage table: one row per item of a customer storage, with id "storage:key".
 */
public final class StorageDao {

    private static final String TABLE = "storage";

    public enum Column {
        ID, STORAGE_NAME, STORAGE_KEY, STORAGE_VALUE, STORAGE_UPDATED_AT;
        public final String columnName = name().toLowerCase(Locale.ROOT);
    }

    private final DatabaseProvider database;

    public StorageDao(DatabaseProvider database) {
        this.database = database;
    }

    /**
     * The storage with its items; a storage without rows comes back empty.
     */
    public Storage getStorage(String key) {
        List<StorageItem> items = new ArrayList<>();
        // Matches on the name column, so an unknown key yields a Storage with an empty item list,
        // never null.
        for (StorageRecord record : query(Column.STORAGE_NAME.columnName + " = ?", key)) {
            items.add(record.getStorageItem());
        }
        return new Storage(key, items);
    }

    /**
     * The item, or null when it is not stored.
     */
    public StorageItem getStorageItem(String key, String itemKey) {
        // Looks up the composed id: storage "tickets" and item "a" give "tickets:a". Only the
        // first matching row is used.
        List<StorageRecord> found = query(Column.ID.columnName + " = ?", id(key, itemKey));
        return found.isEmpty() ? null : found.get(0).getStorageItem();
    }

    public List<StorageRecord> getAll() {
        // A null where clause returns every row, in rowid order.
        return query(null);
    }

    /**
     * Writes the record unless the stored one has a newer updatedAt; then it returns -1.
     */
    public long save(StorageRecord record) {
        SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor c = db.query(TABLE, new String[]{Column.STORAGE_UPDATED_AT.columnName},
                Column.ID.columnName + " = ?", new String[]{id(record.storageKey, record.itemKey)},
                null, null, null)) {
            // The comparison is strict. With a stored 2000, a record at 1500 returns -1 while one
            // at 2000 overwrites. With no stored row, moveToFirst fails and the record is
            // inserted.
            if (c.moveToFirst() && c.getLong(0) > record.updatedAt) {
                return -1;
            }
        }
        ContentValues row = new ContentValues();
        row.put(Column.ID.columnName, id(record.storageKey, record.itemKey));
        row.put(Column.STORAGE_NAME.columnName, record.storageKey);
        row.put(Column.STORAGE_KEY.columnName, record.itemKey);
        row.put(Column.STORAGE_VALUE.columnName, record.value);
        row.put(Column.STORAGE_UPDATED_AT.columnName, record.updatedAt);
        // replace answers the new row id, or -1 when it fails, which is the same value as the
        // stale case above.
        return db.replace(TABLE, null, row);
    }

    /**
     * Saves each record in one transaction; the result holds save's answer for each, in order.
     */
    public List<Long> saveAll(List<StorageRecord> records) {
        SQLiteDatabase db = database.getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        // All saves share one transaction. Stale records only add -1 entries, but an exception
        // from any save skips setTransactionSuccessful, so endTransaction rolls every write back.
        db.beginTransaction();
        try {
            for (StorageRecord record : records) {
                ids.add(save(record));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    public int delete(StorageRecord record) {
        return database.getWritableDatabase().delete(TABLE, Column.ID.columnName + " = ?",
                new String[]{id(record.storageKey, record.itemKey)});
    }

    public int deleteAll() {
        // The where clause 1 matches every row, so the result is the number of rows removed.
        return database.getWritableDatabase().delete(TABLE, "1", null);
    }

    private static String id(String storageKey, String itemKey) {
        return storageKey + ":" + itemKey;
    }

    private List<StorageRecord> query(String where, String... args) {
        List<StorageRecord> records = new ArrayList<>();
        // The projection order fixes the constructor's arguments: name, item key, value,
        // updatedAt. Ordering by rowid returns rows in table order.
        try (Cursor c = database.getReadableDatabase().query(TABLE, new String[]{Column.STORAGE_NAME.columnName,
                Column.STORAGE_KEY.columnName, Column.STORAGE_VALUE.columnName,
                Column.STORAGE_UPDATED_AT.columnName}, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                records.add(new StorageRecord(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
            }
        }
        return records;
    }
}
