/*
 * Handles the outcome of merging server storages into the local database during sync. On success
 * it loads all local storages with GetAllStoragesTask and sends one PUT per storage. When some
 * records were rejected, it only logs and sends nothing.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestCallback;
import de.rendavia.mticket.request.storage.PutStorageRequest;
import de.rendavia.mticket.request.storage.StorageBody;

import java.util.HashMap;
import java.util.List;

final class SyncStorageCallback implements SaveStorageCallback<HashMap<String, List<StorageItem>>> {

    private final Context context;

    SyncStorageCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSaved() {

        // once the local database is up to date, push every local storage to the server
        GetStorageCallback<List<Storage>> locallyUpToDateCallback = new GetStorageCallback<List<Storage>>() {
            @Override
            public void onLoaded(List<Storage> loadedData) {
                // Each storage gets its own PUT; success is ignored and failure is only logged
                // through logPutError.
                for (Storage storage : loadedData) {
                    StorageBody body = new StorageBody(storage);
                    PutStorageRequest request = new PutStorageRequest(context, body);

                    (new RequestCallback<Void>(response -> StorageRepository.logPutError(response)) {
                        @Override
                        protected void onSuccess(Void data) {
                        }
                    }).execute(request);
                }
            }
        };
        new StorageRepository.GetAllStoragesTask(locallyUpToDateCallback, context).execute();
    }

    @Override
    public void onRejected(HashMap<String, List<StorageItem>> rejectedData, HttpResponseStatus response, String errorMessage) {
        // Rejection means saveAll refused at least one fetched record; the rejected map is not
        // used and nothing is pushed.
        LogCat.e("StorageRepository", "Storage is most likely up to date.");
    }

}
