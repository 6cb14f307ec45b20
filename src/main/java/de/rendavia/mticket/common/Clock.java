/*
 * Reads the system time in milliseconds; now() builds its Date from getTime(), so both report the
 * same clock.
 */
package de.rendavia.mticket.common;

import java.util.Date;

/**
 * The current time as the shop code reads it.
 */
public final class Clock {

    private Clock() {
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static Date now() {
        return new Date(getTime());
    }
}
