/*
 * SessionManager.getAuthType gives AUTHORIZATION while credentials are active, else NONE.
 */
package de.rendavia.mticket.session;

/** How the current session is authenticated. */
public enum MobileShopAuthType {
    NONE,
    AUTHORIZATION
}
