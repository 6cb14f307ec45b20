/*
 * A mutable pair filled through its setters; key and config stay null until set, and nothing here
 * checks that the config belongs to the key.
 */
package de.rendavia.mticket.model.seasonticket;

/** One season ticket of the customer storage: its storage key and its config. */
public final class SeasonTicketEntry {
    private String key;
    private SeasonTicketConfig config;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SeasonTicketConfig getConfig() {
        return config;
    }

    public void setConfig(SeasonTicketConfig config) {
        this.config = config;
    }
}
