package de.rendavia.mticket.model.ticket

import android.content.Context
import java.util.Date

object TicketEndDates {

    /**
     * Returns the earliest end date of the active tickets in [ticketList] that lies before
     * [fallback], otherwise [fallback]. Null entries and inactive tickets are ignored.
     */
    @JvmStatic
    fun earliestTicketEnd(context: Context, ticketList: List<BaseTicketMeta?>, fallback: Date): Date {
        // Starting at fallback means ends later than fallback never win. An empty list returns
        // fallback.
        var validityDate = fallback
        for (baseTicketMeta in ticketList) {
            if (baseTicketMeta == null) {
                continue
            }
            val ticketState = baseTicketMeta.getTicketState(context, 0)
            if (ticketState.isActive) {
                val ticketValidityEnd = ticketState.end
                // The comparison is strict, so an end equal to the current earliest does not
                // replace it.
                if (ticketValidityEnd.before(validityDate)) {
                    validityDate = ticketValidityEnd
                }
            }
        }
        return validityDate
    }
}
