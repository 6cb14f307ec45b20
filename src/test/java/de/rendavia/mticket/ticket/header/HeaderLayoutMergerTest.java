/*
 * Merging a state's header layout with the global one mutates the state layout and returns that
 * same object. The global background and row list are copied by reference, and only into fields
 * that are null. A layout that already has a background and an empty row list keeps both, so an
 * empty list counts as set.
 */
package de.rendavia.mticket.ticket.header;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import de.rendavia.mticket.model.ticket.TicketColorElement;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.model.ticket.TicketHeaderRow;

public class HeaderLayoutMergerTest {

    @Test
    public void fillsOnlyMissingBackgroundAndRowsAndKeepsAnEmptyRowList() {
        TicketColorElement globalBackground = new TicketColorElement("#ff0000");
        List<TicketHeaderRow> globalRows = Collections.singletonList(
                new TicketHeaderRow(40, Collections.emptyList(), null));
        TicketHeaderLayout global = new TicketHeaderLayout(globalBackground, globalRows);

        TicketHeaderLayout bare = new TicketHeaderLayout(null, null);
        assertSame(bare, HeaderLayoutMerger.mergeHeaderLayouts(global, bare));
        assertSame(globalBackground, bare.getBackground());
        assertSame(globalRows, bare.getRows());

        TicketColorElement ownBackground = new TicketColorElement("#00ff00");
        // The empty list is the edge case: if it were treated like null, the global row would
        // replace it and the isEmpty check would fail.
        TicketHeaderLayout own = new TicketHeaderLayout(ownBackground, Collections.emptyList());
        assertSame(own, HeaderLayoutMerger.mergeHeaderLayouts(global, own));
        assertSame(ownBackground, own.getBackground());
        assertTrue(own.getRows().isEmpty());
    }
}
