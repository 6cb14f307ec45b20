/*
 * Carries one item's key and value, serialised by Gson as the body of an item PUT.
 */
package de.rendavia.mticket.request.storage;

/** Body of a PUT of one storage item. */
public final class StorageItemBody {

    final String key;
    final String value;

    public StorageItemBody(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
