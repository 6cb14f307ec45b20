/*
 * Checks under Robolectric that the app starts on the backend keyed vgn-live at a loopback
 * address. It also checks that the backend key source follows a switch to vgn-demo, and that a key
 * that is not listed is refused with IllegalArgumentException.
 */
package com.belteria.betabeggullivrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.peer.backendkey.BackendKeySourceFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void appStartSelectsVgnLive() {
        // Application is not imported, so it resolves to this package's class; the check confirms
        // the runner started the app's own application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertEquals("vgn-live", BackendManager.getActiveBackend().getKey());
        assertEquals("http://127.0.0.1:18437/", BackendManager.getActiveBackend().getBaseUrl());
    }

    @Test
    public void backendKeySourceFollowsTheActiveBackend() {
        assertEquals("vgn-live", BackendKeySourceFactory.select().getBackendKey());
        TickeosLibrary.setBackend(RuntimeEnvironment.getApplication(), "vgn-demo");
        // After the switch the key source is expected to report the demo key in upper case, and
        // demo mode must be on.
        assertEquals("VGN-DEMO", BackendKeySourceFactory.select().getBackendKey());
        assertTrue(BackendManager.getInstance().isDemoMode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unlistedBackendIsRefused() {
        TickeosLibrary.setBackend(RuntimeEnvironment.getApplication(), "nowhere");
    }
}
