/*
 * Keeps the application context in a static field, which stays null until setAppContext runs, as
 * SessionManager.getInstance does.
 */
package de.rendavia.mticket.session;

import android.content.Context;

/** The application context, kept once the library meets it. */
public final class AppContextProvider {

    private static Context appContext;

    private AppContextProvider() {
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
