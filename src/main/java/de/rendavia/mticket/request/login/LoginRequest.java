/*
 * Sends a GET to customer/login with Basic authentication from the given name and password,
 * replacing any session credentials the superclass picked up.
 */
package de.rendavia.mticket.request.login;

import android.content.Context;

import de.rendavia.mticket.model.credentials.Credentials;
import de.rendavia.mticket.request.RequestBase;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.network.error.RequestError;

/**
 * Checks a user name and password with the server. On success the credentials are left with the
 * SessionManager, which startSession turns into the session.
 */
public final class LoginRequest extends RequestBase<Void> {

    public LoginRequest(Context context, String username, String password) {
        super(context, "GET", "customer/login", null, null);
        this.credentials = new Credentials(username, password);
    }

    @Override
    public Void call() throws RequestError {
        // If the server refuses, super.call throws and the credentials are never handed to the
        // SessionManager.
        super.call();
        SessionManager.getInstance(context).setLoginCredentials(credentials);
        return null;
    }
}
