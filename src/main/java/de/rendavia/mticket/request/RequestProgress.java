/*
 * Holds the done and total byte counts of one running request as immutable fields.
 */
package de.rendavia.mticket.request;

/** Progress of a running request in bytes. */
public final class RequestProgress {

    public final long done;
    public final long total;

    public RequestProgress(long done, long total) {
        this.done = done;
        this.total = total;
    }
}
