/*
 * Holds credentials in two stages. A login request's credentials wait in loginCredentials until
 * startSession moves them into active, which new requests then send. One instance per application
 * context is built lazily and restores remembered credentials from private preferences. endSession
 * and clearSession drop them again.
 */
package de.rendavia.mticket.session;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.credentials.Credentials;

/**
 * The login session. A successful login request leaves its credentials here; startSession makes
 * them the session's and keeps them in the preferences only when asked to remember them.
 */
public final class SessionManager {

    private static final String PREFS = "tickeos_session";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static SessionManager instance;

    private final Context appContext;
    private volatile Credentials loginCredentials;
    private Credentials active;
    private boolean remembered;

    private SessionManager(Context appContext) {
        this.appContext = appContext;
        // A stored username means an earlier session asked to be remembered, so it is restored as
        // active and marked remembered.
        String username = prefs().getString(USERNAME, null);
        if (username != null) {
            active = new Credentials(username, prefs().getString(PASSWORD, null));
            remembered = true;
        }
    }

    public static synchronized SessionManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and also updates
        // AppContextProvider.
        if (instance == null || instance.appContext != app) {
            AppContextProvider.setAppContext(app);
            instance = new SessionManager(app);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setLoginCredentials(Credentials credentials) {
        this.loginCredentials = credentials;
    }

    /** Starts the session with the credentials of the last successful login, if any. */
    public static void startSession(Context context, boolean remember) {
        SessionManager manager = getInstance(context);
        // Without new login credentials, the current active ones are kept and the preferences are
        // rewritten for them.
        if (manager.loginCredentials != null) {
            manager.active = manager.loginCredentials;
            manager.loginCredentials = null;
        }
        // With no pending login and no session, nothing changes and the preferences are left as
        // they are.
        if (manager.active == null) {
            return;
        }
        manager.remembered = remember;
        // The preferences are cleared first, so starting with remember false also erases
        // credentials stored earlier.
        SharedPreferences.Editor editor = manager.prefs().edit().clear();
        if (remember) {
            editor.putString(USERNAME, manager.active.getUsername())
                  .putString(PASSWORD, manager.active.getPassword());
        }
        editor.apply();
    }

    /** Ends the session; a remembered one only when forced. */
    public static void endSession(Context context, boolean force) {
        SessionManager manager = getInstance(context);
        // A remembered session survives a non-forced end: endSession(context, false) after
        // startSession(context, true) keeps the user logged in.
        if (force || !manager.remembered) {
            manager.clearSession();
        }
    }

    public void clearSession() {
        active = null;
        loginCredentials = null;
        remembered = false;
        // Clears the whole preferences file, which removes remembered credentials too.
        prefs().edit().clear().apply();
    }

    public static boolean isLoggedIn(Context context) {
        return getInstance(context).active != null;
    }

    public static Credentials getCredentials(Context context) {
        return getInstance(context).active;
    }

    public static MobileShopAuthType getAuthType(Context context) {
        return isLoggedIn(context) ? MobileShopAuthType.AUTHORIZATION : MobileShopAuthType.NONE;
    }

    public static String getUsername(Context context) throws NoUsernameException {
        Credentials credentials = getCredentials(context);
        if (credentials == null) {
            throw new NoUsernameException();
        }
        return credentials.getUsername();
    }
}
