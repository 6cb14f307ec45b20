/*
 * Both labels set their text once, at construction, through dateText, so the shown date does not
 * change later. TicketTextLabel supplies the border.
 */
package de.rendavia.mticket.view.ticket

import android.content.Context
import de.rendavia.mticket.model.ticket.TicketBeginDateText
import de.rendavia.mticket.model.ticket.TicketEndDateText

/** The element's text followed by the begin of the ticket state. */
class TicketBeginDateTextView(
    context: Context,
    element: TicketBeginDateText,
    headerId: Int,
    begin: Long,
    border: TicketBorderColor
) : TicketTextLabel(context, border) {
    init {
        // begin is epoch milliseconds, shown in the device's default time zone after the element's
        // text.
        text = dateText(element.text, begin)
    }
}

/** The element's text followed by the end of the ticket state. */
class TicketEndDateTextView(
    context: Context,
    element: TicketEndDateText,
    end: Long,
    border: TicketBorderColor
) : TicketTextLabel(context, border) {
    init {
        text = dateText(element.text, end)
    }
}
