/*
 * Loads the backend list from res/raw/backends.json once and resolves the active backend from the
 * key stored in the preferences. setActiveBackend checks the key against the list, keeps the
 * application context and stores the key. getActiveBackend looks the key up again on each call, so
 * every getter reflects the current stored choice. The instance methods are shortcuts for single
 * settings of the active backend.
 */
package de.rendavia.mticket.backend;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefsReader;
import de.tickeos.mobile.android.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Knows the backends of res/raw/backends.json and the active one, whose key is kept in the
 * preferences.
 */
public final class BackendManager {

    private static final BackendManager INSTANCE = new BackendManager();
    /**
     * Set only in setActiveBackend; while it is null, getActiveBackend throws even if a key was
     * stored in an earlier run.
     */
    private static Context sContext;
    /**
     * Parsed on first use and kept for the life of the process.
     */
    private static List<Backend> sBackends;

    private BackendManager() {
    }

    public static BackendManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two first callers do not both parse the file.
     */
    private static synchronized List<Backend> backends(Context context) {
        if (sBackends == null) {
            try (Reader reader = new InputStreamReader(
                    context.getResources().openRawResource(R.raw.backends), StandardCharsets.UTF_8)) {
                sBackends = GsonProvider.getGson().fromJson(reader, new TypeToken<List<Backend>>() { }.getType());
            } catch (java.io.IOException e) {
                // A read failure becomes an unchecked exception, so callers of setActiveBackend
                // and getActiveBackend see IllegalStateException.
                throw new IllegalStateException("backends.json unreadable", e);
            }
        }
        return sBackends;
    }

    private static Backend find(Context context, String key) {
        for (Backend backend : backends(context)) {
            // A null key matches nothing because equals(null) is false, so it is refused like an
            // unknown key.
            if (backend.key.equals(key)) {
                return backend;
            }
        }
        return null;
    }

    /**
     * Makes the listed backend with this key the active one; an unlisted key is refused.
     */
    public static void setActiveBackend(Context context, String key) {
        if (find(context, key) == null) {
            throw new IllegalArgumentException("Unknown backend: " + key);
        }
        // The application context is kept rather than the caller's, so the static field does not
        // hold an activity.
        sContext = context.getApplicationContext();
        SharedPrefsReader.putString(sContext, MobileShopPrefKey.ACTIVE_BACKEND, key);
    }

    public static Backend getActiveBackend() {
        Backend backend = sContext == null ? null
                : find(sContext, SharedPrefsReader.getString(sContext, MobileShopPrefKey.ACTIVE_BACKEND, null));
        if (backend == null) {
            throw new IllegalStateException("No active backend");
        }
        return backend;
    }

    public String getBackendKey() {
        return getActiveBackend().key;
    }

    public boolean isFingerprintConfirmationEnabled() {
        return getActiveBackend().fingerprintConfirmation;
    }

    public boolean isDeviceIdentityEnabled() {
        return getActiveBackend().deviceIdentity;
    }

    public boolean isOnlineAvailable() {
        return getActiveBackend().onlineAvailable;
    }

    public boolean isDemoMode() {
        return getActiveBackend().demoMode;
    }

    public boolean isProductionEnvironment() {
        return getActiveBackend().productionEnvironment;
    }
}
