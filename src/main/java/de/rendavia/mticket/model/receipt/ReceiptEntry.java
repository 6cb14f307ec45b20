/*
 * No constructor or setter fills these fields here, so both getters return null until something
 * else sets them.
 */
package de.rendavia.mticket.model.receipt;

/** One receipt: a message to show, or the address of its PDF. */
public final class ReceiptEntry {
    String message;
    String url;

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
