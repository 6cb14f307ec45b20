/*
 * Tickets it returns false for have both a decoded identifier and a next action, which
 * PersonalTopSeller.insertAll reads from every ranked ticket.
 */
package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.model.ticket.BaseTicketMeta

/** True for a ticket that cannot be ranked: it names no product or offers no next action. */
class TicketRemovalFilter : (BaseTicketMeta) -> Boolean {
    override fun invoke(ticket: BaseTicketMeta): Boolean =
        ticket.fieldValues?.identifier == null || ticket.nextActionList.isEmpty()
}
