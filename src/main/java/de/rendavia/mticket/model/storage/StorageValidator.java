package de.rendavia.mticket.model.storage;

import java.util.regex.Pattern;

public final class StorageValidator {

    /**
     * Validates the storage name.
     *
     * @param storage The storage name
     * @throws StorageValidatorException If validation failed
     */
    public static void validateStorageName(String storage) throws StorageValidatorException {
        // Lowercase letters in groups joined by single underscores. No digits, and no leading,
        // trailing or doubled underscore: "user_data" passes, "a__b" fails.
        final Pattern storageNamePattern = Pattern.compile("^[a-z]+(_[a-z]+)*$");

        final boolean matchesPattern = storageNamePattern.matcher(storage).matches();

        // Length limit is inclusive, 3 to 50 characters. A null name throws NullPointerException
        // from matcher before any check.
        if (storage.length() < 3 || storage.length() > 50 || !matchesPattern) {
            throw new StorageValidatorException(
                    "The Storage name has a minimum length of 3 characters and a maximum length of 50 characters. The name has to match the following pattern: " + storageNamePattern.pattern());
        }
    }

    /**
     * Validates the storage key.
     *
     * @param key The storage key
     * @throws StorageValidatorException If validation failed
     */
    public static void validateStorageKey(String key) throws StorageValidatorException {
        // Letters and digits, with runs of '_' or '-' allowed only between them: "a--b_1" passes,
        // "-ab" fails.
        final Pattern keyPattern =
                Pattern.compile("^[a-z0-9]+(?:[_-]+[a-z0-9]+)*$");

        final boolean matchesPattern = keyPattern.matcher(key).matches();

        if (key.length() < 3 || key.length() > 50 || !matchesPattern) {
            throw new StorageValidatorException(
                    "The Storage key has a minimum length of 3 characters and a maximum length of 50 characters.The key has to match the following pattern: " + keyPattern.pattern());
        }
    }

    /**
     * Validates the storage value.
     *
     * @param value the storage value
     * @throws StorageValidatorException If validation failed
     */
    public static void validateValue(String value) throws StorageValidatorException {
        int maxLength = 1024;
        // Counted in UTF-16 chars, so 1024 passes and 1025 throws. The empty string is accepted.
        if (value.length() > maxLength) {
            throw new StorageValidatorException(
                    "The value has a maximum length of " + maxLength + " characters. " +
                            "The provided value is " + value.length() + " long.");
        }
    }
}
