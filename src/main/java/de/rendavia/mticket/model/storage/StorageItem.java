/*
 * key and value are set once by the constructor, while updatedAt stays null until setUpdatedAt or
 * a parsed updated_at value fills it; @SerializedName keeps the JSON name in snake case under a
 * camel-case field.
 */
package de.rendavia.mticket.model.storage;

import com.google.gson.annotations.SerializedName;

/** One key and value of a customer storage; updatedAt is an ISO-8601 UTC time. */
public class StorageItem {

    private final String key;
    private final String value;
    @SerializedName("updated_at")
    private String updatedAt;

    public StorageItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
