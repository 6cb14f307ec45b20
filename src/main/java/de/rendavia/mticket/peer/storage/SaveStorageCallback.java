/*
 * Reports how a save ended; a refusal hands back the refused data with its status and message.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/** Result of a save: saved, or the refused data with the server status (null when local). */
public interface SaveStorageCallback<T> {
    void onSaved();

    void onRejected(T rejectedData, HttpResponseStatus status, String errorMessage);
}
