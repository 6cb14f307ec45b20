/*
 * Parses colour strings by handing them to Android's Color.parseColor, so the accepted forms and
 * the exception for bad input are Android's.
 */
package de.rendavia.mticket.common;

import android.graphics.Color;

public final class ColorParser {

    private ColorParser() {
    }

    /**
     * Parses a colour as #RRGGBB or #AARRGGBB (or a colour name Android knows).
     *
     * @throws IllegalArgumentException if the colour cannot be parsed
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
