/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package de.rendavia.mticket.model.storage;

public class StorageValidatorException extends Exception {

    public StorageValidatorException(String message) {
        super(message);
    }
}
