/*
 * Models a ticket template and header as data; TicketStateInfo.getHeaderLayout looks up a header's
 * layouts under open, valid or used and merges the result with the global layout.
 */
package de.rendavia.mticket.model.ticket

/**
 * A ticket template: its content is shown for the ticket, its images are base64 images by key.
 */
data class TicketTemplate(val content: TicketTemplateContent)

data class TicketTemplateContent(val ticketContent: Any, val templateImages: Map<String, String>)

/**
 * A ticket header: the global layout and, by state name, the layouts of the ticket states. A state
 * layout without background or rows takes them from the global layout.
 */
data class TicketHeader(
    val id: Int,
    val globalLayout: TicketHeaderLayout,
    val layouts: Map<String, TicketHeaderLayout> = emptyMap()
)

/**
 * The background is changed only through setBackground, while rows is a plain var; a null in
 * either leaves that part to the global layout.
 */
class TicketHeaderLayout(private var bg: TicketHeaderElement?, var rows: List<TicketHeaderRow>?) {
    val background: TicketHeaderElement? get() = bg

    fun setBackground(background: TicketHeaderElement?) {
        bg = background
    }
}

/** A row of [height] dp; its columns share the width by their percentages. */
data class TicketHeaderRow(
    val height: Int,
    val columns: List<TicketHeaderElement>,
    val background: TicketHeaderElement? = null
)
