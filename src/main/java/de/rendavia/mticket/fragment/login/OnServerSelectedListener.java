/*
 * Has a single method that receives the TConnect server whose row was chosen.
 */
package de.rendavia.mticket.fragment.login;

import de.rendavia.mticket.model.tconnect.TConnectServer;

/** Told when a row of the TConnect server list is tapped. */
public interface OnServerSelectedListener {

    void onServerSelected(TConnectServer server);
}
