/*
 * Gives the language code of the first, most preferred locale in the given resources'
 * configuration.
 */
package de.rendavia.mticket.util;

import android.content.res.Resources;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** The language of the resources' first locale, as in "de". */
    public static String getLanguage(Resources resources) {
        return resources.getConfiguration().getLocales().get(0).getLanguage();
    }
}
