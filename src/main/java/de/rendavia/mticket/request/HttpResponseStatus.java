/*
 * Pairs a status code with a message, which is either the server's text or an I/O exception's
 * message.
 */
package de.rendavia.mticket.request;

/** HTTP status of a finished request; code 0 when no response arrived. */
public final class HttpResponseStatus {

    private final int statusCode;
    private final String exceptionMessage;

    public HttpResponseStatus(int statusCode, String exceptionMessage) {
        this.statusCode = statusCode;
        this.exceptionMessage = exceptionMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    @Override
    public String toString() {
        // A 404 with message "Not Found" prints as "404 Not Found"; a null message prints as
        // "null".
        return statusCode + " " + exceptionMessage;
    }
}
