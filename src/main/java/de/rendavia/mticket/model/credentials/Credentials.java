/*
 * An immutable pair of user name and password, set once in the constructor. Null values are kept
 * as given.
 */
package de.rendavia.mticket.model.credentials;

/** A user name with its password. */
public final class Credentials {

    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
