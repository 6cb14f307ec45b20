/*
 * Carries a failed request's HttpResponseStatus and response body as a checked exception. Its
 * message is the status's exception message, and callers read status and body through getResponse.
 */
package de.rendavia.network.error;

import de.rendavia.mticket.request.HttpResponseStatus;

/** A request that ended without success: its status and the body the server sent. */
public class RequestError extends Exception {

    private final Response response;

    public RequestError(HttpResponseStatus status, String body) {
        super(status.getExceptionMessage());
        // Response's constructor is package-private, so outside this package a Response only comes
        // from a RequestError.
        this.response = new Response(status, body);
    }

    public Response getResponse() {
        return response;
    }

    public static final class Response {
        private final HttpResponseStatus status;
        public final String body;

        Response(HttpResponseStatus status, String body) {
            this.status = status;
            this.body = body;
        }

        public HttpResponseStatus getStatus() {
            return status;
        }
    }
}
