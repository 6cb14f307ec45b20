/*
 * A started-only service: onBind returns null, so binding yields no interface. stop asks the
 * system to stop the service, which has no effect when it is not running.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The service that syncs the tickets; stop ends it. */
public class TicketSyncService extends Service {

    public static void stop(Context context) {
        context.stopService(new Intent(context, TicketSyncService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
