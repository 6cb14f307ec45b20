/*
 * Keeps storages and their items in a local database and, when a session is logged in, mirrors
 * writes to a server. Each database step runs in an AsyncTask: doInBackground builds a StorageDao
 * from DatabaseProvider, and onPostExecute reports to a callback on the main thread. When logged
 * in, save and delete wrap the caller's callback. The HTTP request goes out only after the local
 * write succeeds, and the caller hears success only after the server answers. syncStorages works
 * the other way: it fetches remote storages, merges them locally with SaveStorageMapTask and hands
 * the outcome to SyncStorageCallback.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.Clock;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.storage.DeleteStorageItemRequest;
import de.rendavia.mticket.request.storage.GetStorageRequest;
import de.rendavia.mticket.request.storage.PutStorageRequest;
import de.rendavia.mticket.request.storage.StorageBody;
import de.rendavia.mticket.request.storage.StorageItemBody;
import de.rendavia.mticket.session.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every public method only starts work and returns at once; results arrive later through the given
 * callbacks, and tasks hold the Context only weakly.
 */
public final class StorageRepository {

    /**
     * Reads one storage by its key in the background and passes whatever the DAO returns to
     * callback.onLoaded.
     */
    public static void getStorage(final String key, final GetStorageCallback<Storage> callback, Context context) {
        new GetStorageTask(key, callback, context).execute();
    }

    /**
     * Same as getStorage, but looks up a single item by storage key and item key.
     */
    public static void getStorageItem(final String key, final String itemKey, final GetStorageCallback<StorageItem> callback, Context context) {
        new GetStorageItemTask(key, itemKey, callback, context).execute();
    }

    /**
     * Saves the given storageItem.
     *
     * @param key         Key of the storage associated with the item.
     * @param storageItem StorageItem to save.
     * @param callback    callback to be notified about the result of this operation.
     * @param context     context for using the database and the API.
     */
    public void saveStorageItem(String key, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {
        // Runs before either branch, so the record SaveItemTask writes always carries an
        // updatedAt; an existing value is left as it is.
        ensureUpdatedAt(storageItem);

        // When logged out, the caller's callback goes straight to SaveItemTask and no request is
        // sent.
        if (SessionManager.isLoggedIn(context)) {
            // The anonymous class implements the raw SaveStorageCallback, so onRejected receives
            // Object and casts it back; the suppression covers that raw assignment.
            @SuppressWarnings("unchecked")
            SaveStorageCallback<StorageItem> saveCallback = new SaveStorageCallback() {
                @Override
                public void onSaved() {
                    // Only key and value go into the body; the request addresses the item by
                    // storage key and item key.
                    StorageItemBody body = new StorageItemBody(storageItem.getKey(), storageItem.getValue());
                    PutStorageRequest request = new PutStorageRequest(context, body, key, storageItem.getKey());

                    (new RequestCallback<Object>(response -> {
                        // A failed PUT rejects the item with an empty message; the row
                        // SaveItemTask already wrote stays in the database.
                        LogCat.e("StorageRepository", "Storage PUT Request in save storage item: " + response.getStatusCode());
                        callback.onRejected(storageItem, response, "");
                    }) {
                        @Override
                        protected void onSuccess(Object data) {
                            // The caller's onSaved fires only after both the local save and the
                            // PUT succeed.
                            callback.onSaved();
                        }
                    }).execute(request);
                }

                @Override
                public void onRejected(Object rejectedData, HttpResponseStatus response, String errorMessage) {
                    // A local rejection is passed through unchanged, so no PUT is sent for that
                    // item.
                    callback.onRejected((StorageItem) rejectedData, response, errorMessage);
                }
            };

            new SaveItemTask(key, storageItem, saveCallback, context).execute();
        } else {
            new SaveItemTask(key, storageItem, callback, context).execute();
        }
    }

    /**
     * Mutates the given item in place, turning Clock.getTime() into a timestamp through
     * StorageMapper; it only fills a null updatedAt.
     */
    private static void ensureUpdatedAt(StorageItem item) {
        if (item.getUpdatedAt() == null) {
            long serverTime = Clock.getTime();
            item.setUpdatedAt(StorageMapper.toTimestamp(serverTime));
        }
    }

    /**
     * Saves the given storage.
     *
     * @param storage  Storage to save.
     * @param callback callback to be notified about the result of this operation.
     * @param context  context for using the database and the API.
     */
    public void saveStorage(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
        // Every item is stamped before SaveStorageTask maps the storage to records.
        for (StorageItem item : storage.getStorageItems()) {
            ensureUpdatedAt(item);
        }
        if (SessionManager.isLoggedIn(context)) {
            @SuppressWarnings("unchecked")
            SaveStorageCallback<List<StorageItem>> saveCallback = new SaveStorageCallback() {
                @Override
                public void onSaved() {
                    // The whole storage goes out in one PUT built from StorageBody, unlike the
                    // per-item request in saveStorageItem.
                    StorageBody body = new StorageBody(storage);
                    PutStorageRequest request = new PutStorageRequest(context, body);

                    (new RequestCallback<Void>(response -> {
                        LogCat.e("StorageRepository", "Storage PUT Request in save storage: " + response.getStatusCode());
                        // On failure the full item list is rejected, with the response's exception
                        // message as the error text.
                        callback.onRejected(storage.getStorageItems(), response, response.getExceptionMessage());
                    }) {
                        @Override
                        protected void onSuccess(Void data) {
                            callback.onSaved();
                        }
                    }).execute(request);
                }

                @Override
                public void onRejected(Object rejectedData, HttpResponseStatus response, String errorMessage) {
                    // The list here is only the items SaveStorageTask found rejected, not the
                    // whole storage.
                    callback.onRejected((List<StorageItem>) rejectedData, response, errorMessage);
                }
            };

            // If any record is rejected locally, SaveStorageTask calls onRejected instead of
            // onSaved, so the PUT for the whole storage is skipped.
            new SaveStorageTask(storage, saveCallback, context).execute();
        } else {
            new SaveStorageTask(storage, callback, context).execute();
        }
    }

    /**
     * Deletes the given storageItem.
     *
     * @param key      Key of the storage associated with the item.
     * @param item     StorageItem to delete.
     * @param callback callback to be notified about the result of this operation.
     * @param context  context for using the database and the API.
     */
    public void deleteStorageItem(final String key, final StorageItem item, final DeleteStorageCallback callback, Context context) {
        // When logged in, the local row is deleted first and the server DELETE follows; when
        // logged out, only the local delete runs.
        if (SessionManager.isLoggedIn(context)) {
            DeleteStorageCallback deleteCallback = new DeleteStorageCallback() {
                @Override
                public void onDeleted(int deleted) {

                    // A failed DELETE goes straight to the caller's onError; the local row is
                    // already gone by then.
                    DeleteStorageItemRequest request = new DeleteStorageItemRequest(context, key, item.getKey());

                    (new RequestCallback<Object>(callback::onError) {
                        @Override
                        protected void onSuccess(Object data) {
                            // deleted is the local count from DeleteItemTask. The request is sent
                            // whatever that count is, so a count of 0 still triggers a server
                            // DELETE.
                            callback.onDeleted(deleted);
                        }
                    }).execute(request);
                }

                @Override
                public void onError(HttpResponseStatus response) {
                    callback.onError(response);
                }
            };

            new DeleteItemTask(key, item, deleteCallback, context).execute();
        } else {
            new DeleteItemTask(key, item, callback, context).execute();
        }
    }

    /**
     * Syncs the local database with the remote storage.
     *
     * @param context context for using the database and the API.
     */
    public void syncStorages(Context context) {

        // When logged out nothing happens at all, and no callback is invoked.
        if (SessionManager.isLoggedIn(context)) {

            GetStorageRequest getRequest = new GetStorageRequest(context);
            @SuppressWarnings("unchecked")
            RequestCallback<List<Storage>> requestCallback = new RequestCallback<List<Storage>>(response -> logGetError(response)) {
                @Override
                protected void onSuccess(List<Storage> data) {
                    // Fetched storages are written locally in one pass; SyncStorageCallback then
                    // pushes the local state back to the server.
                    final SaveStorageCallback<HashMap<String, List<StorageItem>>> locallySavedCompletely = new SyncStorageCallback(context);
                    new SaveStorageMapTask(data, locallySavedCompletely, context).execute();
                }
            };
            requestCallback.execute(getRequest);
        }
    }

    private static void logGetError(HttpResponseStatus response) {
        LogCat.e("StorageRepository", "Storage GetRequest: " + response.getStatusCode());
    }

    /**
     * Package-private so SyncStorageCallback can log its own PUT failures.
     */
    static void logPutError(HttpResponseStatus response) {
        LogCat.e("StorageRepository", "Storage PUT Request: " + response.getStatusCode());
    }

    /**
     * Loads one storage; the result is delivered on the main thread through onLoaded.
     */
    private static final class GetStorageTask extends AsyncTask<Void, Void, Storage> {

        private WeakReference<Context> contextRef;
        private String key;
        private GetStorageCallback<Storage> callback;

        GetStorageTask(final String key, final GetStorageCallback<Storage> callback, Context context) {
            this.key = key;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Storage doInBackground(Void... params) {
            // A fresh DAO is built per task on the background thread.
            return new StorageDao(DatabaseProvider.getInstance(contextRef.get())).getStorage(key);
        }

        @Override
        protected void onPostExecute(Storage storage) {
            super.onPostExecute(storage);
            callback.onLoaded(storage);
        }
    }

    /**
     * Loads a single item identified by storage key and item key.
     */
    private static final class GetStorageItemTask extends AsyncTask<Void, Void, StorageItem> {

        private WeakReference<Context> contextRef;
        private String key;
        private String itemKey;
        private GetStorageCallback<StorageItem> callback;

        GetStorageItemTask(final String key, final String itemKey, final GetStorageCallback<StorageItem> callback, Context context) {
            this.key = key;
            this.itemKey = itemKey;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected StorageItem doInBackground(Void... params) {
            return new StorageDao(DatabaseProvider.getInstance(contextRef.get())).getStorageItem(key, itemKey);
        }

        @Override
        protected void onPostExecute(StorageItem storageItem) {
            super.onPostExecute(storageItem);
            callback.onLoaded(storageItem);
        }
    }

    /**
     * Writes one item as a StorageRecord tied to its storage key.
     */
    private static final class SaveItemTask extends AsyncTask<Void, Void, Long> {

        private WeakReference<Context> contextRef;
        private String key;
        private StorageItem item;
        private SaveStorageCallback<StorageItem> callback;

        SaveItemTask(final String key, final StorageItem item, final SaveStorageCallback<StorageItem> callback, Context context) {
            this.key = key;
            this.item = item;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Long doInBackground(Void... voids) {
            return new StorageDao(DatabaseProvider.getInstance(contextRef.get())).save(new StorageRecord(key, item));
        }

        @Override
        protected void onPostExecute(Long resultCode) {
            super.onPostExecute(resultCode);
            // Only -1 counts as a rejection, and any other id means saved. The response is null
            // because no HTTP call took part, so onRejected implementations must accept a null
            // response.
            if (resultCode == -1) {
                callback.onRejected(item, null,
                                    "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            } else {
                callback.onSaved();
            }
        }
    }

    /**
     * Writes every item of a storage and collects those the DAO refused.
     */
    private static final class SaveStorageTask extends AsyncTask<Void, Void, List<StorageItem>> {

        private WeakReference<Context> contextRef;
        private Storage storage;
        private SaveStorageCallback<List<StorageItem>> callback;

        SaveStorageTask(final Storage storage, final SaveStorageCallback<List<StorageItem>> callback, Context context) {
            this.storage = storage;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<StorageItem> doInBackground(Void... voids) {
            StorageDao dao = new StorageDao(DatabaseProvider.getInstance(contextRef.get()));
            List<StorageRecord> records = StorageMapper.toRecords(storage);
            List<StorageItem> alreadyExisting = new ArrayList<>();
            // Ids are matched to records by index. For example, records [a, b, c] with ids [1, -1,
            // 3] give alreadyExisting [b].
            List<Long> ids = dao.saveAll(records);
            for (int i = 0; i < ids.size(); i++) {
                long id = ids.get(i);
                if (id == -1) {
                    alreadyExisting.add(StorageMapper.toStorageItem(records.get(i)));
                }
            }
            return alreadyExisting;
        }

        @Override
        protected void onPostExecute(List<StorageItem> alreadyExisting) {
            super.onPostExecute(alreadyExisting);
            // A single rejected record makes the whole call report onRejected, even though the
            // other records were written.
            if (alreadyExisting.isEmpty()) {
                callback.onSaved();
            } else {
                callback.onRejected(alreadyExisting, null,
                                    "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            }
        }
    }

    /**
     * Package-private because syncStorages starts it; it merges many storages at once and groups
     * refusals by storage key.
     */
    static final class SaveStorageMapTask
            extends AsyncTask<Void, Void, HashMap<String, List<StorageItem>>> {

        private WeakReference<Context> contextRef;
        private List<Storage> storages;
        private SaveStorageCallback<HashMap<String, List<StorageItem>>> callback;

        SaveStorageMapTask(final List<Storage> storages, final SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
            this.storages = storages;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, List<StorageItem>> doInBackground(Void... voids) {
            StorageDao dao = new StorageDao(DatabaseProvider.getInstance(contextRef.get()));
            List<StorageRecord> allRecords = new ArrayList<>();
            // All storages are flattened into one list so saveAll runs once and ids stay aligned
            // by index with allRecords.
            for (Storage storage : storages) {
                allRecords.addAll(StorageMapper.toRecords(storage));
            }

            HashMap<String, List<StorageItem>> alreadyExistingMap = new HashMap<>();
            List<Long> ids = dao.saveAll(allRecords);
            for (int i = 0; i < ids.size(); i++) {
                long id = ids.get(i);
                if (id == -1) {
                    // Grouping example: rejected records (s1, x), (s2, y), (s1, z) give {s1: [x,
                    // z], s2: [y]}.
                    if (alreadyExistingMap.containsKey(allRecords.get(i).storageKey)) {
                        alreadyExistingMap.get(allRecords.get(i).storageKey).add(StorageMapper.toStorageItem(allRecords.get(i)));
                    } else {
                        List<StorageItem> rejectedItems = new ArrayList<>();
                        rejectedItems.add(StorageMapper.toStorageItem(allRecords.get(i)));
                        alreadyExistingMap.put(allRecords.get(i).storageKey, rejectedItems);
                    }
                }
            }
            return alreadyExistingMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, List<StorageItem>> alreadyExistingMap) {
            super.onPostExecute(alreadyExistingMap);
            // The callback may be null, and then the result is dropped silently.
            if (callback != null) {
                if (alreadyExistingMap.isEmpty()) {
                    callback.onSaved();
                } else {
                    callback.onRejected(alreadyExistingMap, null,
                                        "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
                }
            }
        }
    }

    /**
     * Deletes the record built from the storage key and item, and reports the DAO's count through
     * onDeleted.
     */
    private static final class DeleteItemTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Context> contextRef;
        private String key;
        private StorageItem item;
        private DeleteStorageCallback callback;

        DeleteItemTask(final String key, final StorageItem item, final DeleteStorageCallback callback, Context context) {
            this.key = key;
            this.item = item;
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            StorageDao dao = new StorageDao(DatabaseProvider.getInstance(contextRef.get()));
            return dao.delete(new StorageRecord(key, item));
        }

        @Override
        protected void onPostExecute(Integer deleted) {
            super.onPostExecute(deleted);
            callback.onDeleted(deleted);
        }
    }

    /**
     * Rebuilds Storage objects from every database row by grouping rows on storageKey. The order
     * of storages follows HashMap iteration, while items inside a storage keep the DAO's row
     * order.
     */
    static final class GetAllStoragesTask extends AsyncTask<Void, Void, List<Storage>> {

        private WeakReference<Context> contextRef;
        private GetStorageCallback<List<Storage>> callback;

        GetAllStoragesTask(final GetStorageCallback<List<Storage>> callback, final Context context) {
            this.callback = callback;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<Storage> doInBackground(Void... voids) {
            StorageDao dao = new StorageDao(DatabaseProvider.getInstance(contextRef.get()));
            List<StorageRecord> dbEntries = dao.getAll();

            List<Storage> storageList = new ArrayList<>();
            HashMap<String, List<StorageItem>> entries = new HashMap<>();
            for (StorageRecord dbEntry : dbEntries) {
                // An absent key or a null list both start a new list for that storage key.
                if (entries.containsKey(dbEntry.storageKey) && entries.get(dbEntry.storageKey) != null) {
                    entries.get(dbEntry.storageKey).add(dbEntry.getStorageItem());
                } else {
                    List<StorageItem> list = new ArrayList<>();
                    list.add(dbEntry.getStorageItem());
                    entries.put(dbEntry.storageKey, list);
                }
            }
            for (Map.Entry<String, List<StorageItem>> entry : entries.entrySet()) {
                storageList.add(new Storage(entry.getKey(), entry.getValue()));
            }

            return storageList;
        }

        @Override
        protected void onPostExecute(List<Storage> allStorages) {
            super.onPostExecute(allStorages);
            callback.onLoaded(allStorages);
        }
    }

    /**
     * Clears the local table only; no server request is sent and no caller hears the result.
     */
    public static void deleteAllStorageItems(Context context) {
        DeleteAllTask task = new DeleteAllTask(context);
        task.execute();
    }

    private static final class DeleteAllTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Context> contextRef;
        private DeleteStorageCallback callback;

        DeleteAllTask(final Context context) {
            this.contextRef = new WeakReference<>(context);
            this.callback = null;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            StorageDao dao = new StorageDao(DatabaseProvider.getInstance(contextRef.get()));
            return dao.deleteAll();
        }

        @Override
        protected void onPostExecute(Integer amountOfDeletedStorageRecords) {
            super.onPostExecute(amountOfDeletedStorageRecords);
            if (callback != null) {
                callback.onDeleted(amountOfDeletedStorageRecords);
            }
        }
    }
}
