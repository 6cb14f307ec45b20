/*
 * POSTs server_id and request_code to tconnect/authorize without authentication. It then reads the
 * reply's username and web_token and hands them to the SessionManager as login credentials, with
 * the token in the password's place, ready for startSession to promote.
 */
package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.request.RequestBase;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.network.error.RequestError;

/**
 * Sends a TConnect server's id and the request code it issued to the ticket-shop server; the reply
 * holds the user and a web token, which are left with the SessionManager as the session's
 * credentials.
 */
public final class TConnectAuthorizeRequest extends RequestBase<JsonObject> {

    public TConnectAuthorizeRequest(Context context, String serverId, String requestCode) {
        super(context, "POST", "tconnect/authorize", body(serverId, requestCode), JsonObject.class);
        // Clearing the credentials keeps an existing session's Authorization header off this call.
        this.credentials = null;
    }

    /**
     * Static because it runs as an argument to super, before the instance exists.
     */
    private static JsonObject body(String serverId, String requestCode) {
        JsonObject body = new JsonObject();
        body.addProperty("server_id", serverId);
        body.addProperty("request_code", requestCode);
        return body;
    }

    @Override
    public JsonObject call() throws RequestError {
        JsonObject reply = super.call();
        SessionManager.getInstance(context).setLoginCredentials(new Credentials(
                reply.get("username").getAsString(), reply.get("web_token").getAsString()));
        return reply;
    }
}
