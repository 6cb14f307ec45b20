/*
 * Names the keys that SharedPrefsReader reads and writes. Renaming a constant changes its stored
 * key, so values kept under the old name are no longer found.
 */
package de.rendavia.mticket.sharedprefs;

/**
 * Keys of the shop's values in the app's SharedPreferences; the enum name is the stored key.
 */
public enum MobileShopPrefKey {
    ACTIVE_BACKEND,
    CATEGORIES_TREE,
    CHECKBOX_CONFIRM_PURCHASE,
    CHECKBOX_FINGERPRINT_CONFIRMATION,
    CHECKBOX_LOGIN,
    CUSTOMER_LANGUAGE,
    LAST_MANIFEST_SYNC,
    LAST_TICKET_SYNC,
    PRODUCT_HASH
}
