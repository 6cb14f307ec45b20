/*
 * Runs one blocking HTTP exchange with HttpURLConnection. It builds the URL from the active
 * backend, adds JSON headers, Basic authentication from the credentials field and an optional Gson
 * body, then reads the reply. Replies from 300 up and I/O failures become a RequestError;
 * otherwise the text is parsed into T using type. Subclasses pick the method, path, body and type,
 * and may replace credentials before call runs.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.network.error.RequestError;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One JSON call to the active backend: its base URL plus the path, with the session's basic
 * authentication. A status from 300 up ends in a RequestError.
 */
public abstract class RequestBase<T> {

    protected final Context context;
    private final String method;
    private final String path;
    private final Object body;
    private final Type type;
    protected Credentials credentials;

    protected RequestBase(Context context, String method, String path, Object body, Type type) {
        this.context = context;
        this.method = method;
        this.path = path;
        this.body = body;
        this.type = type;
        // Credentials are taken from the session when the request is built, not when it runs.
        this.credentials = SessionManager.getCredentials(context);
    }

    public T call() throws RequestError {
        HttpURLConnection connection = null;
        try {
            // The path is appended to the base URL with no separator added.
            URL url = new URL(TickeosLibrary.getActiveBackend().getBaseUrl() + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (credentials != null) {
                String auth = credentials.getUsername() + ":" + credentials.getPassword();
                // Basic authentication: username, a colon and the password, encoded as UTF-8 and
                // then Base64.
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GsonProvider.getGson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status.
            int code = connection.getResponseCode();
            // Codes below 400 are read from the input stream and others from the error stream. The
            // error stream may be null, and a null stream gives empty text.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 300) {
                String message = connection.getResponseMessage();
                // A JSON error body with a message field replaces the HTTP reason phrase: 409 with
                // {"message":"x"} yields status 409 and message "x".
                if (text.startsWith("{")) {
                    JsonObject json = GsonProvider.getGson().fromJson(text, JsonObject.class);
                    if (json.has("message")) {
                        message = json.get("message").getAsString();
                    }
                }
                throw new RequestError(new HttpResponseStatus(code, message), text);
            }
            // A null type or an empty body returns null, as the Void requests rely on.
            return type == null || text.isEmpty() ? null : GsonProvider.getGson().<T>fromJson(text, type);
        } catch (IOException e) {
            // I/O failures, including a malformed URL, get status code 0 and no body.
            throw new RequestError(new HttpResponseStatus(0, e.getMessage()), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
