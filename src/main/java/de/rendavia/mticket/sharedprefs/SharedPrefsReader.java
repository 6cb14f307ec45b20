/*
 * Every accessor fetches the default SharedPreferences afresh from the given context and uses the
 * key's enum name as the preference key. All values therefore live in one app-wide file keyed by
 * MobileShopPrefKey.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the shop's values in the app's default SharedPreferences.
 */
public final class SharedPrefsReader {

    private SharedPrefsReader() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, MobileShopPrefKey key, String defaultValue) {
        return prefs(context).getString(key.name(), defaultValue);
    }

    public static void putString(Context context, MobileShopPrefKey key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following getString already sees the new value.
        prefs(context).edit().putString(key.name(), value).apply();
    }

    public static boolean getBoolean(Context context, MobileShopPrefKey key, boolean defaultValue) {
        // SharedPreferences throws ClassCastException when a key holds another type, so each key
        // must keep the one type it was written with.
        return prefs(context).getBoolean(key.name(), defaultValue);
    }

    public static void putBoolean(Context context, MobileShopPrefKey key, boolean value) {
        prefs(context).edit().putBoolean(key.name(), value).apply();
    }

    public static void remove(Context context, MobileShopPrefKey key) {
        prefs(context).edit().remove(key.name()).apply();
    }
}
