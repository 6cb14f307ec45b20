package de.rendavia.mticket.exception;

/** No user is logged in, so there is no user name. */
public class NoUsernameException extends Exception {
}
