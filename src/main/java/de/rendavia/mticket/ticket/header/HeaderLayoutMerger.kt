package de.rendavia.mticket.ticket.header

import de.rendavia.mticket.model.ticket.TicketHeaderLayout

/**
 * Contains a **single method** for **merging** a **base header layout** with a **global header
 * layout**.
 * */
object HeaderLayoutMerger {

    /**
     * Takes background and rows that are missing in the base header layout from the global
     * header layout.
     *
     * @param globalHeaderLayout the globally defined header layout
     * @param baseHeaderLayout the header layout to complete; it is returned
     */
    @JvmStatic
    fun mergeHeaderLayouts(
        globalHeaderLayout: TicketHeaderLayout,
        baseHeaderLayout: TicketHeaderLayout
    ): TicketHeaderLayout {
        // Only null fields are filled, so an empty rows list counts as set and is kept. The base
        // instance is changed in place and returned. Rows and background taken from the global
        // layout are shared by reference, not copied.
        if (baseHeaderLayout.background == null) {
            // inherit background from globally defined TicketHeaderLayout
            baseHeaderLayout.setBackground(globalHeaderLayout.background)
        }
        if (baseHeaderLayout.rows == null) {
            // inherit rows from globally defined TicketHeaderLayout
            baseHeaderLayout.rows = globalHeaderLayout.rows
        }
        return baseHeaderLayout
    }
}
