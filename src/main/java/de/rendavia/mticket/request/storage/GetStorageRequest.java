/*
 * GETs customer/storage and parses the reply as a list of Storage. The TypeToken subclass keeps
 * the generic List type that a class literal would lose.
 */
package de.rendavia.mticket.request.storage;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.request.RequestBase;

import java.util.List;

/** Reads all customer storages of the logged-in user. */
public final class GetStorageRequest extends RequestBase<List<Storage>> {

    public GetStorageRequest(Context context) {
        super(context, "GET", "customer/storage", null, new TypeToken<List<Storage>>() { }.getType());
    }
}
