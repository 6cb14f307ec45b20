package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A ticket as issued: its id at the shop and its validity (ISO-8601). */
@Serializable
data class TicketDetail(val ticketId: String = "", val validFrom: String? = null, val validUntil: String? = null)
