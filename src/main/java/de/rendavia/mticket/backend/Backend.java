/*
 * Holds one backend's settings, filled from its entry in the backend list. Gson fills the
 * package-private fields by their names from the JSON, and a field missing there stays null or
 * false. The flags without getters here are read through BackendManager's instance methods.
 */
package de.rendavia.mticket.backend;

/**
 * One ticket-shop backend as listed in res/raw/backends.json.
 */
public final class Backend {
    String key;
    String vuIdentifier;
    boolean usesVuIdentifier;
    String baseUrl;
    boolean fingerprintConfirmation;
    boolean deviceIdentity;
    boolean onlineAvailable;
    boolean demoMode;
    boolean productionEnvironment;
    String registerUrl;
    String forgotPasswordUrl;
    String webShopDoneUrl;
    String webShopCancelUrl;

    public String getKey() {
        return key;
    }

    public String getVuIdentifier() {
        return vuIdentifier;
    }

    public boolean usesVuIdentifier() {
        return usesVuIdentifier;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getWebShopDoneUrl() {
        return webShopDoneUrl;
    }

    public String getWebShopCancelUrl() {
        return webShopCancelUrl;
    }
}
