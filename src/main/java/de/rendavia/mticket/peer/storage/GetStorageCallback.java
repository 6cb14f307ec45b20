/*
 * Hands one loaded value of type T back to the caller.
 */
package de.rendavia.mticket.peer.storage;

/** Receives what was read from the local storage table. */
public interface GetStorageCallback<T> {
    void onLoaded(T data);
}
