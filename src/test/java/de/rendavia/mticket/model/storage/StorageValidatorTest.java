/*
 * Checks the rules StorageValidator enforces, each breach throwing StorageValidatorException:
 * storage names are lowercase words joined by single underscores with no leading underscore or
 * digits, keys may put hyphens or underscores only between letters or digits and may not hold
 * uppercase, two-character names and keys and 51-character ones are refused, and values may be
 * empty and hold up to 1024 characters.
 */
package de.rendavia.mticket.model.storage;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StorageValidatorTest {

    @Test
    public void namesAreLowercaseWordsJoinedBySingleUnderscores() throws Exception {
        StorageValidator.validateStorageName("season_ticket");
        // The first argument of assertThrows is the message, so a failure names the input that was
        // wrongly accepted.
        for (String bad : new String[]{"Season1", "a__b", "_ab", "ab", "a".repeat(51)}) {
            assertThrows(bad, StorageValidatorException.class, () -> StorageValidator.validateStorageName(bad));
        }
    }

    @Test
    public void keysAllowSeparatorsOnlyBetweenLettersAndDigits() throws Exception {
        StorageValidator.validateStorageKey("a--b_1");
        for (String bad : new String[]{"-ab", "ab-", "A12", "k1", "k".repeat(51)}) {
            assertThrows(bad, StorageValidatorException.class, () -> StorageValidator.validateStorageKey(bad));
        }
    }

    @Test
    public void valuesHoldAtMost1024Characters() throws Exception {
        // The empty value and the 1024-character value both pass, and one more character fails.
        StorageValidator.validateValue("");
        StorageValidator.validateValue("x".repeat(1024));
        assertThrows(StorageValidatorException.class, () -> StorageValidator.validateValue("x".repeat(1025)));
    }
}
