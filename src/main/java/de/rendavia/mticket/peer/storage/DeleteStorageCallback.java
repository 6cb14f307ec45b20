/*
 * Reports how a storage delete ended, as a row count or a failed HTTP status.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/** Result of a delete: the number of local rows removed, or the server's error. */
public interface DeleteStorageCallback {
    void onDeleted(int deleted);

    void onError(HttpResponseStatus status);
}
