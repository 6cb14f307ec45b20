/*
 * Thin wrappers over android.util.Log, one per level, plus two that log a throwable with its stack
 * trace at error level.
 */
package de.rendavia.mticket.common;

import android.util.Log;

public final class LogCat {

    private LogCat() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void stackTrace(String tag, Throwable throwable) {
        // String.valueOf turns a null message into "null", so a throwable without a message is
        // logged under that text with its trace.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void stackTrace(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
