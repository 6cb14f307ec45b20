/*
 * Formats and logs error messages. format joins a context and a message, so format("Login",
 * "timeout") gives "Login: timeout", and it drops a null or empty context. reportError writes the
 * error through LogCat at error level.
 */
package de.rendavia.mticket.common;

import android.content.Context;

/**
 * Reports errors. Crash reporting is an outside service, so a report is logged.
 */
public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static String format(String context, String message) {
        return context == null || context.isEmpty() ? message : context + ": " + message;
    }

    public static void reportError(Context context, String error) {
        LogCat.e(TAG, error);
    }
}
