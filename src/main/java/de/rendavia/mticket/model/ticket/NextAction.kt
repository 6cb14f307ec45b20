package de.rendavia.mticket.model.ticket

/** What the app offers to do next with a ticket, e.g. buy it again; shown by its label. */
data class NextAction(val type: String?, val label: String)
