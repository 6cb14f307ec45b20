/*
 * A centred TextClock that ticks every second in the given text colour.
 */
package de.rendavia.mticket.view.clock

import android.content.Context
import android.view.Gravity
import android.widget.TextClock

/** The current time, to the second, in the given colour. */
class TicketClockView(context: Context, color: Int) : TextClock(context) {
    init {
        format24Hour = "HH:mm:ss"
        // The 12-hour format gets the same 24-hour pattern, so the time reads like 14:05:09
        // whatever the device's hour setting.
        format12Hour = "HH:mm:ss"
        setTextColor(color)
        gravity = Gravity.CENTER
    }
}
