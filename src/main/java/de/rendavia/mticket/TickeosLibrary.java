/*
 * Static entry point for apps using the shop library, delegating each call to the part that does
 * the work. Backend choice goes to BackendManager, purchase listeners to TickeosPurchaseTracker
 * and customer storage to StorageRepository. Storage writes check the storage name, keys and
 * values with StorageValidator before anything is handed on, so an invalid argument throws
 * StorageValidatorException and nothing is saved. Reads and deletes pass their arguments on
 * unchecked.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidator;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.tracking.TickeosPurchaseTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the ticket-shop library.
 */
public final class TickeosLibrary {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private TickeosLibrary() {
    }

    /**
     * Makes the listed backend with this key the active one and keeps the choice.
     */
    public static void setBackend(Context context, String key) {
        // Throws IllegalArgumentException for a key that is not in the backend list and leaves the
        // earlier choice as it was.
        BackendManager.setActiveBackend(context, key);
    }

    public static Backend getActiveBackend() {
        // Throws IllegalStateException when no backend has been made active in this process,
        // because BackendManager's stored context is set only by setActiveBackend.
        return BackendManager.getActiveBackend();
    }

    /** The listener hears of every purchase that TickeosPurchaseTracker tracks. */
    public static void addPurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        TickeosPurchaseTracker.addListener(listener);
    }

    public static void removePurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        TickeosPurchaseTracker.removeListener(listener);
    }

    /** Reads a customer storage from the local database. */
    public static void getFromCustomerStorage(Context context, String storage, GetStorageCallback<Storage> callback) {
        StorageRepository.getStorage(storage, callback, context);
    }

    /** Saves one item; while logged in it is mirrored to the server. */
    public static void saveIntoCustomerStorage(Context context, String storage, String key, String value,
                                               SaveStorageCallback<StorageItem> callback) throws StorageValidatorException {
        StorageValidator.validateStorageName(storage);
        StorageValidator.validateStorageKey(key);
        StorageValidator.validateValue(value);
        // All three checks run before the repository is called, so invalid input throws and the
        // callback is not reached.
        new StorageRepository().saveStorageItem(storage, new StorageItem(key, value), callback, context);
    }

    /** Saves the items of the map as the whole storage; while logged in it is mirrored to the server. */
    public static void saveIntoCustomerStorage(Context context, String storage, Map<String, String> values,
                                               SaveStorageCallback<List<StorageItem>> callback) throws StorageValidatorException {
        StorageValidator.validateStorageName(storage);
        // Items are collected first and saved in one call, so a bad key or value anywhere in the
        // map throws before any item is saved; an empty map gives an empty storage.
        List<StorageItem> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            StorageValidator.validateStorageKey(entry.getKey());
            StorageValidator.validateValue(entry.getValue());
            items.add(new StorageItem(entry.getKey(), entry.getValue()));
        }
        new StorageRepository().saveStorage(new Storage(storage, items), callback, context);
    }

    /** Deletes one item; while logged in also on the server. */
    public static void deleteFromCustomerStorage(Context context, String storage, String key, DeleteStorageCallback callback) {
        // The item carries only the key, with a null value, to name what is deleted, and the key
        // is not validated here.
        new StorageRepository().deleteStorageItem(storage, new StorageItem(key, null), callback, context);
    }
}
