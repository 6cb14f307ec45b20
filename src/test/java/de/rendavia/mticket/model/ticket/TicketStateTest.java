/*
 * Covers TicketEndDates.earliestTicketEnd and writing an origin through a ticket's state, against
 * the app database under Robolectric. ticket builds a BaseTicketMeta with only its ids, backend,
 * name, validity bounds and parameter JSON set.
 */
package de.rendavia.mticket.model.ticket;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.DatabaseProviderTest;
import de.rendavia.mticket.peer.backendkey.TicketMeta;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketStateTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000;
    private final Context context = RuntimeEnvironment.getApplication();

    private static BaseTicketMeta ticket(String id, long begin, long end, String parameters) {
        return new BaseTicketMeta(id, id, "vgn-live", "Day ticket", null, null, begin, end, 0, parameters, null);
    }

    @Test
    public void earliestEndOfTheActiveTickets() {
        long now = System.currentTimeMillis();
        Date fallback = new Date(now + 10 * HOUR);
        BaseTicketMeta late = ticket("late", now - HOUR, now + 20 * HOUR, null);
        // The null entry and the ticket that ended an hour ago are skipped; valid ends at now+3h,
        // upcoming at now+2h and late at now+20h, so the earliest end is now+2h, which is below
        // the now+10h fallback.
        assertEquals(new Date(now + 2 * HOUR), TicketEndDates.earliestTicketEnd(context, Arrays.asList(
                ticket("valid", now - HOUR, now + 3 * HOUR, null), null,
                ticket("over", now - 2 * HOUR, now - HOUR, null),
                ticket("upcoming", now + HOUR, now + 2 * HOUR, null), late), fallback));
        // late alone ends at now+20h, past the fallback, so the result is the fallback: the
        // earlier of fallback and the earliest ticket end.
        assertEquals(fallback, TicketEndDates.earliestTicketEnd(context, Collections.singletonList(late), fallback));
    }

    @Test
    public void applyOriginSetsTheOriginOnAStoredTicketsFieldValues() throws Exception {
        // The meta is stored next to a ticket row with the same ticket and purchase id p1.
        DatabaseProviderTest.open(0).execSQL(
                "INSERT INTO ticket (ticket_id, purchase_id, backend_key) VALUES ('p1', 'p1', 'vgn-live')");
        TicketMeta dao = new TicketMeta(DatabaseProvider.getInstance(context));
        dao.insert(ticket("p1", 0, 1, "{'identifier': {'id': 17}, 'fieldValues': {}}"));
        BaseTicketMeta meta = dao.findByPurchaseId("p1");
        // applyOrigin writes into the meta's field values, and a fresh getTicketState reads the
        // origin back from there.
        meta.getTicketState(context, 0).applyOrigin("Fürth");
        assertEquals("Fürth", meta.getFieldValues().getOrigin());
        assertEquals("Fürth", meta.getTicketState(context, 0).getOrigin().getOrigin());
    }
}
