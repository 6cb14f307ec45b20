/*
 * Reads the query of the URL loaded after a login or registration. The username parameter is
 * required, and its absence throws MissingUsernameException. The authorization parameter is
 * optional and carries Base64-encoded JSON that is turned into payment authorizations. The
 * remember_login parameter is optional and defaults to true. Each getter parses the query again
 * from the stored URL, so the getters share no state and can be called in any order.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.util.Base64;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.QueryParser;
import de.rendavia.mticket.model.authorization.PaymentAuthorization;
import de.rendavia.mticket.model.authorization.PaymentGatewayConfig;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public final class LoginDoneUrlParser {

    final class ParseError extends Throwable {
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing parser; its message holds
     * the full URL.
     */
    final class MissingUsernameException extends Exception {

        public MissingUsernameException(String urlString) {
            super("The url called after the registration does not contain an username: " + urlString);
        }

    }

    private URL url;

    public LoginDoneUrlParser(String urlString) throws MalformedURLException {
        // Throws MalformedURLException when the string is not a valid URL, so no parser exists for
        // bad input.
        this.url = new URL(urlString);
    }

    public final String getUsername() throws MissingUsernameException {
        String username = null;

        Map<String, String> parameters = QueryParser.parse(url.getQuery());

        // the username determines whether the registration was successful
        if (!parameters.containsKey("username")) {
            throw new MissingUsernameException(url.toExternalForm());
        }

        try {
            // The value is decoded as UTF-8, where '+' turns into a space: "max+mustermann"
            // becomes "max mustermann".
            username = URLDecoder.decode(parameters.get("username"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
            // UTF-8 support is guaranteed on Java, so this null return is effectively never taken.
            return username;
        }
        return username;
    }

    /**
     * Parses the Base64 encoded authorization json from the given {@link URL} and returns its authorizations.
     * @return The authorizations, or null if there are none
     */
    public final List<PaymentAuthorization> getAuthorizations() throws ParseError {
        // Starts empty; each step that fails or is skipped leaves it empty, and the length check
        // below then turns that into a null return.
        String authorizationJson = "";

        Map<String, String> parameters = QueryParser.parse(url.getQuery());

        // authorization is optional
        if (!parameters.containsKey("authorization")) {
            return null;
        }

        String authorizationEnc;
        try {
            authorizationEnc = URLDecoder.decode(parameters.get("authorization"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
            authorizationEnc = "";
        }

        if (authorizationEnc.length() != 0) {
            try {
                // Base64.decode throws IllegalArgumentException for input that is not valid
                // Base64, and that exception is not caught here.
                authorizationJson = new String(Base64.decode(authorizationEnc, Base64.NO_WRAP), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (authorizationJson.length() != 0) {
            // The JSON must match PaymentGatewayConfig; only its authorizations list reaches the
            // caller.
            PaymentGatewayConfig pgc = GsonProvider.getGson().fromJson(authorizationJson, PaymentGatewayConfig.class);
            return pgc.getAuthorizations();
        }

        return null;
    }

    /**
     * The remember_login parameter is optional
     *
     * @return the descripted remember_login param
     */
    public final boolean shouldRememberLogin() {

        Map<String, String> parameters = QueryParser.parse(url.getQuery());

        if (!parameters.containsKey("remember_login")) {
            // A missing parameter means the login is remembered.
            return true;
        }

        try {
            String rememberLogin = URLDecoder.decode(parameters.get("remember_login"), "UTF-8");
            // Only the exact, case-sensitive string "true" counts, so "TRUE" or "1" give false.
            return rememberLogin.equals("true");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
            return false;
        }
    }

}
